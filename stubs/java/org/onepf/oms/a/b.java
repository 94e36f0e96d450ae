// Billing library stand-in: the logger; silent until a() turns it on.
package org.onepf.oms.a;

import android.util.Log;

public class b {
	private static boolean on;

	public static void a() {
		on = true;
	}

	public static void b(String msg) {
		a(msg);
	}

	public static void a(Object... parts) {
		if (on) {
			StringBuilder s = new StringBuilder();
			for (Object p : parts)
				s.append(p);
			Log.d("Billing", s.toString());
		}
	}

	public static void c(Object... parts) {
		a(parts);
	}
}
