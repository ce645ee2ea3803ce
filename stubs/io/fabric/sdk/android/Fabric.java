package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting service's start call, which can't be had here. It reports
 * nothing anywhere: it only logs the call and the kits it was given.
 */
public class Fabric {

	private static final String TAG = "Fabric";

	public static void with(Context context, Object... kits) {
		StringBuilder names = new StringBuilder();
		for (Object kit : kits) {
			names.append(' ').append(kit.getClass().getSimpleName());
		}
		Log.i(TAG, "with(" + context.getClass().getSimpleName() + "):" + names);
	}
}
