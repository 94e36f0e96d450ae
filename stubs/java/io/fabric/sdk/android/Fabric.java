// Crash reporting stand-in: the service start-up; keeps the kits and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
	public static Object[] kits;

	/**
	 * Only stores and logs the kits, while the real Fabric.with starts each kit and returns the
	 * Fabric instance.
	 */
	public static void with(Context context, Object... kits) {
		Fabric.kits = kits;
		Log.i("Fabric", "with " + Arrays.toString(kits));
	}
}
