package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the crash reporting kit handed to Fabric.with; it sends nothing, it only logs. */
public class Crashlytics {

	public Crashlytics() {
		Log.i("Crashlytics", "Crashlytics()");
	}
}
