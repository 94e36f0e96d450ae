// Billing library stand-in: the helper; setup finds the one store, then it checks state and consumes.
package org.onepf.oms;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.Store;
import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.e;

public class f {
	public int a_4 = -1;
	public Store b_3;
	public List<Store> c_3;
	public Store d_3;
	public Store.Service e;
	public c f_3;

	public f(Context context, c options) {
		f_3 = options;
	}

	public void a(String operation) {
		if (a_4 != 0)
			throw new IllegalStateException("Billing not set up: " + operation);
	}

	public void a(e purchase, b.a listener) {
		e.consume(purchase);
		if (listener != null)
			listener.a(purchase, new org.onepf.oms.appstore.googleUtils.c(0));
	}

	/**
	 * Always succeeds at once with a single store, while the real setup searches for available
	 * stores in the background and can report failure.
	 */
	public void a(b.d listener) {
		Store s = new Store();
		c_3 = new ArrayList<>();
		c_3.add(s);
		b_3 = d_3 = s;
		e = s.b();
		a_4 = 0;
		Log.d("Billing", "setup done: " + s.a());
		listener.a(new org.onepf.oms.appstore.googleUtils.c(0));
	}

	// the options
	public static class c {
		public final Set<String> a, b, c;
		public final Map<String, String> d;
		public final boolean e;
		public final int f, g, h;
		public final int j = 10001; // request code of purchase flows

		public c(Set<String> b, Set<String> c, Map<String, String> d, boolean e, int g, Set<String> a, int f, int h, byte unused) {
			this.a = a;
			this.b = b;
			this.c = c;
			this.d = d;
			this.e = e;
			this.f = f;
			this.g = g;
			this.h = h;
		}

		// the options builder
		public static class a {
			public final Set<String> a = new HashSet<>(), b = new HashSet<>(), c = new HashSet<>();
			public final Map<String, String> d = new HashMap<>();
			public boolean e;
			public int f, g, h;
		}
	}
}
