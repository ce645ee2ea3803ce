/*
 * Starts the app the way a launcher would, under Robolectric, saves a picture of the first screen,
 * and prints the meter's readings second by second. It finds the launcher activity through the
 * package manager, starts it, and then starts the service that the activity asked to start, using
 * the same intent. After that it raises the fake traffic totals by fixed rates and advances the
 * main looper one second at a time, printing both texts each time.
 */
package com.lansatra.netlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does Android's part under Robolectric and no more. Left out of the default test run;
 * the README gives its command. Rates come from -Ddownload and -Dupload (bytes a second), the
 * length from -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetLightStart {

	/**
	 * Native graphics mode lets the view drawing below produce real pixels for the PNG.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// These are bytes a second; the default download of 250,000 bytes is 2,000,000 bits, which
		// is above the 1 Mb step.
		int download = Integer.getInteger("download", 250_000);
		int upload = Integer.getInteger("upload", 40_000);
		int seconds = Integer.getInteger("seconds", 5);
		Application app = RuntimeEnvironment.getApplication();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity that answers the launcher intent is taken as the app's entry point.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name);
		// The activity's class is loaded by name, so the run follows whatever the manifest
		// declares.
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher)
				.setup().get();
		System.out.println("started " + info.activityInfo.name);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup has laid it out.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, so the target directory must already
		// exist there.
		try (OutputStream out = new FileOutputStream("target/main_activity.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/main_activity.png");

		// The starting totals only need to be fixed, because the meter reads the change from one
		// second to the next.
		int rx = 10_000_000;
		int tx = 10_000_000;
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
		// This is the start the activity made on its first run, when it switched monitoring on.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
				.create().startCommand(0, 1);
		System.out.println("started " + started.getComponent().getClassName());

		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		// The meter is taken as the last window added, as in MyServiceTest.
		View meter = windows.get(windows.size() - 1);
		for (int second = 1; second <= seconds; second++) {
			ShadowTrafficStats.setTotalRxBytes(rx += download);
			ShadowTrafficStats.setTotalTxBytes(tx += upload);
			// Each one-second step runs the service's update once, so the texts printed below show
			// that second's rates.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println(second + " s: download " + ((TextView) meter.findViewById(R.id.tv_download)).getText()
					+ ", upload " + ((TextView) meter.findViewById(R.id.tv_upload)).getText());
		}
	}
}
