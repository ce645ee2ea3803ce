/*
 * Runs when the broadcast it is registered for arrives, and starts MyService only if the saved
 * "monitor" flag is true.
 */
package com.lansatra.netlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansatra.netlight.util.PreferenceUtility;

/**
 * Call on device startup completed
 */
public class BootAutoStart extends BroadcastReceiver {

	public BootAutoStart() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// This is the same flag that the main screen's network toggle writes.
		boolean monitor = PreferenceUtility.getInstance().getPreferenceBoolean(context, "monitor");
		
		if (monitor) {
			Intent i = new Intent(context, MyService.class);
			context.startService(i);
		}
	}
}
