// Billing library stand-in: the SKU map (per store name: sku -> store sku, and back).
package org.onepf.oms;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class g {
	public final Map<String, Map<String, String>> a = new HashMap<>();
	public final Map<String, Map<String, String>> b_3 = new HashMap<>();

	public String b(String storeName, String sku) {
		Map<String, String> m = a.get(storeName);
		String s = m == null ? null : m.get(sku);
		return s == null ? sku : s;
	}

	public static void a(String storeName, String storeSku) {
		if (TextUtils.isEmpty(storeName))
			throw SkuMappingException.a(2);
		if (TextUtils.isEmpty(storeSku))
			throw SkuMappingException.a(3);
	}

	public static class a {
		public static final g a = new g();
	}
}
