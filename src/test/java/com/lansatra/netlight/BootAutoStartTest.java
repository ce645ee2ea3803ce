/*
 * Checks that a boot-completed broadcast to this app starts MyService only while the saved
 * "monitor" flag is true.
 */
package com.lansatra.netlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lansatra.netlight.util.PreferenceUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootAutoStartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheServiceOnlyWhileMonitorIsOn() {
		// Limiting the broadcast to the app's own package sends it only to this app's receivers.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
		app.sendBroadcast(boot);
		// Broadcasts are delivered on the main looper, so it has to run before the started
		// services are checked.
		shadowOf(app.getMainLooper()).idle();
		// No "monitor" key is saved yet, and an absent key reads as false, so nothing is started.
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceUtility.getInstance().savePreferenceBoolean(app, "monitor", true);
		app.sendBroadcast(boot);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
