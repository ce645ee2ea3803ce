package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage reporting service, which can't be had here. It sends nothing: it only
 * logs each start and stop of an activity's visible period.
 */
public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart(" + activity.getClass().getSimpleName() + ")");
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop(" + activity.getClass().getSimpleName() + ")");
	}
}
