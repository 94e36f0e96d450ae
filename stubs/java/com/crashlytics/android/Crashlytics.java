// Crash reporting stand-in: logs exceptions and keeps the user id; the last one made is the instance.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static Crashlytics instance;
	public final Core core = new Core();

	public Crashlytics() {
		instance = this;
	}

	public static Crashlytics getInstance() {
		return instance;
	}

	public static void logException(Throwable t) {
		// Only logs here; real Crashlytics reports it as non-fatal.
		Log.e("Crashlytics", "exception", t);
	}

	public static class Core {
		public String userId;

		public void setUserIdentifier(String id) {
			userId = id;
			Log.i("Crashlytics", "user " + id);
		}
	}
}
