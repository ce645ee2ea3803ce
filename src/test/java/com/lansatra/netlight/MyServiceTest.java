/*
 * Runs MyService under Robolectric with fake traffic totals and checks the meter it shows, which
 * is a window on screen or a notification. Each test saves the first-run settings, starts the
 * service, then calls tick() to grow the total byte counts and let one second of main-looper time
 * pass. The meter's text is read from the last window the window manager holds. restart() saves a
 * new choice and sends the running service another start command, so tests can check that a new
 * start picks up changed settings.
 */
package com.lansatra.netlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatra.netlight.util.PreferenceUtility;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferenceUtility prefs = PreferenceUtility.getInstance();
	/**
	 * These are running byte totals that tick() adds to, because the service works from the change
	 * in the totals over each second.
	 */
	private int rx = 5_000_000;
	private int tx = 5_000_000;

	@Before
	public void savedSettings() {
		// What MainActivity saves on its first run.
		prefs.savePreference(app, "type_monitor", "SCREEN");
		prefs.savePreference(app, "orientation", "HORIZONTAL");
		prefs.savePreference(app, "unit", "BIT");
		prefs.savePreference(app, "textsize", "VERY_SMALL");
		prefs.savePreference(app, "themes", "THEMES_WHITE");
		// The totals are set before the service starts, so the first tick measures only the bytes
		// that tick adds.
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
	}

	private ServiceController<MyService> start() {
		// Start id 1 is the first start, and restart() sends later starts with id 2 or higher.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	/** Lets one second pass while the totals grow by the given bytes. */
	private void tick(int down, int up) {
		ShadowTrafficStats.setTotalRxBytes(rx += down);
		ShadowTrafficStats.setTotalTxBytes(tx += up);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The windows on screen: Robolectric's list also keeps a view whose second addView threw. */
	private List<View> windows() {
		// Idling lets any pending window adds or removals finish before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()
				.stream().filter(v -> v.getParent() != null).distinct().collect(Collectors.toList());
	}

	private LinearLayout meter() {
		List<View> views = windows();
		// The meter is taken to be the last window added.
		return (LinearLayout) views.get(views.size() - 1);
	}

	private String download() {
		return ((TextView) meter().findViewById(R.id.tv_download)).getText().toString();
	}

	private String upload() {
		return ((TextView) meter().findViewById(R.id.tv_upload)).getText().toString();
	}

	private static Notification notification(ServiceController<MyService> service) {
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	/** Sends the running service a new start, as MainActivity does after saving a choice. */
	private void restart(ServiceController<MyService> service, String key, String value) {
		prefs.savePreference(app, key, value);
		// The intent carries no extras, so it counts as a plain start.
		service.withIntent(new Intent(app, MyService.class)).startCommand(0, 2);
	}

	@Test
	public void topOfScreenMeterShowsBothSpeedsEachSecond() {
		start();
		assertEquals(1, windows().size());
		assertEquals(R.id.llmeter, meter().getId());
		// In BIT units, 128,000 bytes is 1,024,000 bits, or 1000 Kb at 1024 bits per Kb, and 1,280
		// bytes is 10,240 bits, or 10 Kb.
		tick(128_000, 1_280);
		assertEquals("1000 Kb/ s", download());
		assertEquals("10 Kb/ s", upload());
		// 262,144 bytes is 2,097,152 bits, which is exactly 2 × 1024 × 1024, so it is shown in Mb
		// with two decimals.
		tick(0, 262_144);
		assertEquals("0 Kb/ s", download());
		assertEquals("2.00 Mb/ s", upload());
	}

	@Test
	public void unitIsReadAtTheNextTickAndEachUnitKeepsItsThresholds() {
		start();
		// 127 bytes is 1,016 bits, just under 1024, so it shows 0 Kb, while 128 bytes is exactly
		// 1024 bits and shows 1 Kb.
		tick(127, 128);
		assertEquals("0 Kb/ s", download());
		assertEquals("1 Kb/ s", upload());
		// 131,071 bytes is 1,048,568 bits, or 1023.99 Kb, cut down to 1023, and 131,072 bytes is
		// the first amount shown as 1.00 Mb.
		tick(131_071, 131_072);
		assertEquals("1023 Kb/ s", download());
		assertEquals("1.00 Mb/ s", upload());
		// The unit is saved without a restart, so the service must read it again at each tick.
		prefs.savePreference(app, "unit", "BYTE");
		// BYTE units step by 1000 bytes: 999 bytes shows 0 KB and 1,000 bytes shows 1 KB.
		tick(999, 1_000);
		assertEquals("0 KB/ s", download());
		assertEquals("1 KB/ s", upload());
		// 1,000,000 bytes is the first amount shown in MB, with one decimal.
		tick(999_999, 1_000_000);
		assertEquals("999 KB/ s", download());
		assertEquals("1.0 MB/ s", upload());
	}

	@Test
	public void notificationBarMeterShowsTheDownloadSpeedAndItsIcon() {
		prefs.savePreference(app, "type_monitor", "BAR");
		ServiceController<MyService> service = start();
		// The bar meter adds no window to the screen.
		assertTrue(windows().isEmpty());
		tick(5_000, 128_000);
		Notification notification = notification(service);
		// The notification reports only the download, in BYTE-style units, even though the saved
		// unit is BIT: 5,000 bytes shows as 5 KB.
		assertEquals("Speed: 5 KB/ s", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.kbyte5, notification.icon);
		assertEquals("Net", shadowOf(notification).getContentTitle().toString());
		// Switching back to the screen meter through a restart brings the window back, so the
		// upload can be read again.
		restart(service, "type_monitor", "SCREEN");
		tick(0, 1_280);
		assertEquals("10 Kb/ s", upload());
	}

	@Test
	public void notificationIconForEachSpeed() {
		prefs.savePreference(app, "type_monitor", "BAR");
		ServiceController<MyService> service = start();
		// Each pair is the bytes downloaded in one second and the icon the test expects for that
		// speed band.
		int[][] cases = {
				{999, R.drawable.kbyte0}, {999_999, R.drawable.kbyte999}, {1_000_000, R.drawable.mbyte10},
				{5_560_000, R.drawable.mbyte56}, {12_340_000, R.drawable.mbyte120}, {99_960_000, R.drawable.mbyte1000}};
		for (int[] c : cases) {
			tick(c[0], 0);
			assertEquals("bytes " + c[0], c[1], notification(service).icon);
		}
		// The last case, 99,960,000 bytes, is shown rounded to 100.0 MB.
		assertEquals("Speed: 100.0 MB/ s",
				shadowOf(notification(service)).getContentText().toString());
		// 150 MB a second is above the highest case, yet it keeps the top icon and shows the full
		// speed in the text.
		tick(150_000_000, 0);
		assertEquals(R.drawable.mbyte1000, notification(service).icon);
		assertEquals("Speed: 150.0 MB/ s",
				shadowOf(notification(service)).getContentText().toString());
	}

	@Test
	public void notificationIconInALanguageWithItsOwnDigitsAndSeparators() {
		prefs.savePreference(app, "type_monitor", "BAR");
		ServiceController<MyService> service = start();
		Locale locale = Locale.getDefault();
		// Arabic formats numbers with its own digits and separators, and the icon must still be
		// the same as in the default locale.
		Locale.setDefault(Locale.forLanguageTag("ar"));
		try {
			tick(5_560_000, 0);
		} finally {
			Locale.setDefault(locale);
		}
		// This icon is the one the default locale gives for 5,560,000 bytes in the table above.
		assertEquals(R.drawable.mbyte56, notification(service).icon);
	}

	@Test
	public void orientationFollowsTheSavedChoice() {
		ServiceController<MyService> service = start();
		assertEquals(LinearLayout.HORIZONTAL, meter().getOrientation());
		restart(service, "orientation", "VERTICAL");
		assertEquals(LinearLayout.VERTICAL, meter().getOrientation());
		// The restart replaces the meter rather than adding a second window.
		assertEquals(1, windows().size());
	}

	@Test
	public void textSizeSetsTheTextSizeAndWidth() {
		ServiceController<MyService> service = start();
		restart(service, "textsize", "LARGE");
		TextView download = meter().findViewById(R.id.tv_download);
		// TEXTSIZE_LARGE is read as sp and converted to pixels with the display metrics, the same
		// way the meter's text size is checked.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MyService.TEXTSIZE_LARGE,
				app.getResources().getDisplayMetrics());
		assertEquals(px, download.getTextSize(), 0.01f);
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.width_text_large_meter),
				download.getLayoutParams().width);
		// Both text views must have the same width so the meter stays lined up.
		assertEquals(download.getLayoutParams().width, meter().findViewById(R.id.tv_upload).getLayoutParams().width);
	}

	@Test
	public void themeSetsTheBackgroundAndTextColours() {
		ServiceController<MyService> service = start();
		// A theme sets the meter's background drawable and a separate text colour for the download
		// and the upload.
		restart(service, "themes", "THEMES_HOMEBREW");
		assertEquals(R.drawable.shape_rounded_corner_homebrew, shadowOf(meter().getBackground()).getCreatedFromResId());
		assertEquals(app.getColor(R.color.red_light), ((TextView) meter().findViewById(R.id.tv_download)).getCurrentTextColor());
		assertEquals(app.getColor(R.color.green_light), ((TextView) meter().findViewById(R.id.tv_upload)).getCurrentTextColor());
	}

	private static boolean touch(View view, int action, float x, float y) {
		// The event's down time and event time are both now, which is enough for a single touch
		// dispatch.
		long now = SystemClock.uptimeMillis();
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void dragMovesTheMeterWhileMoveIsOn() {
		prefs.savePreferenceBoolean(app, "move", true);
		ServiceController<MyService> service = start();
		View meter = meter();
		// With "move" on, the meter takes the down event, which dispatchTouchEvent reports as
		// true.
		assertTrue(touch(meter, MotionEvent.ACTION_DOWN, 100, 100));
		touch(meter, MotionEvent.ACTION_MOVE, 130, 160);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) meter.getLayoutParams();
		// The window moves by the finger's offset, 130 − 100 = 30 across and 160 − 100 = 60 down,
		// and the new position is saved.
		assertEquals(30, params.x);
		assertEquals(60, params.y);
		assertEquals(30, (int) prefs.getPreferenceInteger(app, "last_pos_x"));
		assertEquals(60, (int) prefs.getPreferenceInteger(app, "last_pos_y"));

		// A fresh service after destroy must read the saved position back and place the meter
		// there.
		service.destroy();
		start();
		params = (WindowManager.LayoutParams) meter().getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(60, params.y);
	}

	@Test
	public void dragDoesNothingWhileMoveIsOff() {
		start();
		View meter = meter();
		// With "move" off, the down event is not taken, so the move after it has no effect.
		assertFalse(touch(meter, MotionEvent.ACTION_DOWN, 100, 100));
		touch(meter, MotionEvent.ACTION_MOVE, 130, 160);
		assertEquals(0, ((WindowManager.LayoutParams) meter.getLayoutParams()).x);
		// Nothing is saved, and the absent key reads as 0.
		assertEquals(0, (int) prefs.getPreferenceInteger(app, "last_pos_x"));
	}

	@Test
	public void screenOffPausesTheMeterAndScreenOnResumesIt() {
		ServiceController<MyService> service = start();
		// The queue is cleared so that the next started service is the one caused by the
		// broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The screen receiver turns the broadcast into a start of MyService with a "screen_state"
		// extra.
		Intent off = shadowOf(app).getNextStartedService();
		assertTrue(off.getBooleanExtra("screen_state", false));
		// The receiver's intent is handed to the running service as its next start command, as the
		// system would do.
		service.withIntent(off).startCommand(0, 2);
		tick(128_000, 128_000);
		// While paused, ticks leave the download text empty.
		assertEquals("", download());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Intent on = shadowOf(app).getNextStartedService();
		assertFalse(on.getBooleanExtra("screen_state", true));
		service.withIntent(on).startCommand(0, 3);
		// Resuming shows the meter again without adding a second window.
		assertEquals(1, windows().size());
		tick(64_000, 128_000);
		// 64,000 bytes is 512,000 bits, or 500 Kb.
		assertEquals("500 Kb/ s", download());
	}
}
