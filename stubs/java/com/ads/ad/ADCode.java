// Ads stand-in: logs each call and shows no ads.
package com.ads.ad;

import android.app.Activity;
import android.util.Log;

public class ADCode {
	public static void initView(Activity a) {
		Log.i("Ads", "initView " + a);
	}

	public static void showResumeIntersititial() {
		Log.i("Ads", "showResumeIntersititial");
	}

	public static void onPause() {
		Log.i("Ads", "onPause");
	}

	public static void onResume() {
		Log.i("Ads", "onResume");
	}
}
