package com.lansatra.netlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MyService for screen on and off. Screen off sends MyService a start with
 * "screen_state" true, which pauses the updates; screen on sends false, which resumes them and
 * shows the meter again.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, MyService.class);
		i.putExtra("screen_state", Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
		context.startService(i);
	}
}
