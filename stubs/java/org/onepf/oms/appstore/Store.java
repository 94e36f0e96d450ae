// Billing library stand-in: the one store and its billing service. Every SKU is unpriced and
// unpaid until price()/pay() say otherwise; purchases stay owned until consumed.
package org.onepf.oms.appstore;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.c;
import org.onepf.oms.appstore.googleUtils.d;
import org.onepf.oms.appstore.googleUtils.e;
import org.onepf.oms.appstore.googleUtils.g;

public class Store {
	static final Map<String, String> prices = new HashMap<>();
	static final Set<String> paid = new HashSet<>();
	static final Map<String, e> owned = new ConcurrentHashMap<>(); // also read by the inventory thread
	static int orders;
	private final Service service = new Service();

	public static void price(String sku, String price) {
		prices.put(sku, price);
	}

	public static void pay(String sku) {
		paid.add(sku);
	}

	public String a() {
		return "com.google.play";
	}

	public Service b() {
		return service;
	}

	public d inventory(List<String> skus) {
		d inv = new d();
		for (String sku : skus) {
			if (prices.containsKey(sku)) {
				g details = new g();
				details.d = prices.get(sku);
				inv.a.put(sku, details);
			}
			if (owned.containsKey(sku))
				inv.b.put(sku, owned.get(sku));
		}
		return inv;
	}

	public class Service {
		private boolean disposed;

		public void a() {
			disposed = true;
		}

		public boolean a(int requestCode, int resultCode, Intent data) {
			return requestCode == 10001;
		}

		public void a(Activity act, String storeSku, String itemType, b.c listener, String payload) {
			if (disposed)
				throw new IllegalStateException("Billing service disposed");
			c result;
			e purchase = null;
			if (owned.containsKey(storeSku)) {
				// Codes as in Google Play billing: 7 means the item is already owned, 1 that the
				// user cancelled.
				result = new c(7);
			} else if (paid.contains(storeSku)) {
				int n = ++orders;
				purchase = new e();
				purchase.d = storeSku;
				purchase.g = "order-" + n;
				purchase.h = payload;
				purchase.i = "token-" + n;
				purchase.j = "sig-" + n;
				owned.put(storeSku, purchase);
				result = new c(0);
			} else {
				result = new c(1);
			}
			Log.d("Billing", "purchase " + storeSku + ": " + result);
			listener.a(result, purchase);
		}

		public void consume(e purchase) {
			owned.remove(purchase.d);
			Log.d("Billing", "consumed " + purchase.d);
		}
	}
}
