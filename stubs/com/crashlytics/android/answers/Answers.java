package com.crashlytics.android.answers;

import android.util.Log;

/** Stand-in for the usage events kit handed to Fabric.with; it sends nothing, it only logs. */
public class Answers {

	public Answers() {
		Log.i("Answers", "Answers()");
	}
}
