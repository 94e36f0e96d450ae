// Crash reporting stand-in: custom events service; logs each event's name and attributes.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
		// Logs only; Answers would send it.
		Log.i("Answers", event.toString());
	}
}
