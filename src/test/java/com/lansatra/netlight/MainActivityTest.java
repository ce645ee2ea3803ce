/*
 * Drives MainActivity under Robolectric and checks what it saves, which radio buttons and toggles
 * it sets, and when it starts or stops MyService. Each test opens the activity through setup(),
 * reads the preferences back through the PreferenceUtility singleton, and reads service starts and
 * stops from the application shadow's queues. Popping a started service removes it from the queue,
 * so tests call nextStarted() once to drop the first-run start before they act.
 */
package com.lansatra.netlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lansatra.netlight.util.PreferenceUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferenceUtility prefs = PreferenceUtility.getInstance();

	private MainActivity open() {
		// setup() runs the activity through create, start and resume, so every first-run step has
		// already happened when the activity is returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent nextStarted() {
		// Each call removes one entry from Robolectric's started-service queue and gives null once
		// the queue is empty.
		return shadowOf(app).getNextStartedService();
	}

	private static void assertIsMyService(Intent intent) {
		assertNotNull(intent);
		assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void firstRunSavesDefaultsAndStartsTheService() {
		MainActivity activity = open();
		assertEquals("SCREEN", prefs.getPreferenceString(app, "type_monitor"));
		assertEquals("HORIZONTAL", prefs.getPreferenceString(app, "orientation"));
		assertEquals("BIT", prefs.getPreferenceString(app, "unit"));
		assertEquals("VERY_SMALL", prefs.getPreferenceString(app, "textsize"));
		assertEquals("THEMES_WHITE", prefs.getPreferenceString(app, "themes"));
		assertTrue(prefs.getPreferenceBoolean(app, "monitor"));
		assertTrue(prefs.getPreferenceBoolean(app, "SP_KEY_NOT_FIRSTTIME"));
		String uuid = prefs.getPreferenceString(app, "SP_KEY_UUID");
		assertNotNull(uuid);
		assertIsMyService(nextStarted());
		assertTrue(((ToggleButton) activity.findViewById(R.id.tbNetworkOnOff)).isChecked());
		assertEquals("v1.2.3 (9)", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

		// A second open finds the not-first-time flag set, so the UUID saved on the first run must
		// survive unchanged.
		open();
		assertEquals(uuid, prefs.getPreferenceString(app, "SP_KEY_UUID"));
	}

	@Test
	public void laterRunChecksTheSavedButtonsWithoutSavingAgain() {
		// Setting the not-first-time flag makes the activity read these values instead of writing
		// its defaults.
		prefs.savePreferenceBoolean(app, "SP_KEY_NOT_FIRSTTIME", true);
		prefs.savePreference(app, "type_monitor", "BAR");
		prefs.savePreference(app, "orientation", "VERTICAL");
		prefs.savePreference(app, "unit", "BYTE");
		prefs.savePreference(app, "textsize", "LARGE");
		prefs.savePreference(app, "themes", "THEMES_TRANSPERENT");
		prefs.savePreferenceBoolean(app, "move", true);

		MainActivity activity = open();
		assertEquals(R.id.radioBar, ((RadioGroup) activity.findViewById(R.id.rgTypeMonitor)).getCheckedRadioButtonId());
		assertEquals(R.id.radioVertical, ((RadioGroup) activity.findViewById(R.id.rgOrientation)).getCheckedRadioButtonId());
		// The "BYTE" unit is shown by the radioKBs button.
		assertEquals(R.id.radioKBs, ((RadioGroup) activity.findViewById(R.id.rgUnit)).getCheckedRadioButtonId());
		assertEquals(R.id.radioTextLarge, ((RadioGroup) activity.findViewById(R.id.rgTextSize)).getCheckedRadioButtonId());
		assertEquals(R.id.radioThemeTransparent, ((RadioGroup) activity.findViewById(R.id.rgThemes)).getCheckedRadioButtonId());
		assertTrue(((ToggleButton) activity.findViewById(R.id.tbDynamicPos)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.tbNetworkOnOff)).isChecked());
		// No "monitor" key was saved here, and an absent key reads false, so the toggle stays off
		// and no service is started.
		assertFalse(prefs.getPreferenceBoolean(app, "monitor"));
		assertNull(nextStarted());
	}

	@Test
	public void monitorToggleStartsAndStopsTheService() {
		MainActivity activity = open();
		// Drops the start made on the first run, so the next checks see only what the clicks
		// cause.
		nextStarted();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.tbNetworkOnOff);

		// Monitoring is on after the first run, so this click turns it off and stops the service.
		toggle.performClick();
		assertFalse(prefs.getPreferenceBoolean(app, "monitor"));
		assertIsMyService(shadowOf(app).getNextStoppedService());

		toggle.performClick();
		assertTrue(prefs.getPreferenceBoolean(app, "monitor"));
		assertIsMyService(nextStarted());
	}

	@Test
	public void meterTypeSwitchesTheOptionGroupsAndRestartsOnlyWhileMonitoring() {
		MainActivity activity = open();
		nextStarted();
		activity.findViewById(R.id.radioBar).performClick();
		assertEquals("BAR", prefs.getPreferenceString(app, "type_monitor"));
		// The bar meter disables the theme choices and the dynamic-position toggle, and choosing
		// the screen meter enables them again.
		assertFalse(activity.findViewById(R.id.radioThemeBlueOcean).isEnabled());
		assertFalse(activity.findViewById(R.id.tbDynamicPos).isEnabled());
		assertIsMyService(nextStarted());

		// Turns monitoring off, so the next choice is saved without restarting the service.
		activity.findViewById(R.id.tbNetworkOnOff).performClick();
		activity.findViewById(R.id.radioTopScreen).performClick();
		assertEquals("SCREEN", prefs.getPreferenceString(app, "type_monitor"));
		assertTrue(activity.findViewById(R.id.radioThemeBlueOcean).isEnabled());
		assertTrue(activity.findViewById(R.id.tbDynamicPos).isEnabled());
		assertNull(nextStarted());
	}

	@Test
	public void eachVisiblePeriodReportsOneStartAndOneStop() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// One setup followed by stop, restart and stop covers two visible periods while the
		// activity is created only once.
		controller.stop().restart().stop();
		// Fabric logs once for the single creation, but EasyTracker logs a start and a stop for
		// each of the two visible periods.
		assertEquals(1, ShadowLog.getLogsForTag("Fabric").size());
		assertEquals(2, ShadowLog.getLogsForTag("EasyTracker").stream().filter(l -> l.msg.startsWith("activityStart")).count());
		assertEquals(2, ShadowLog.getLogsForTag("EasyTracker").stream().filter(l -> l.msg.startsWith("activityStop")).count());
	}
}
