// Analytics stand-in: keeps each call as a line in events and logs it; holds the resources.
package com.swrve.sdk;

import android.app.Application;
import android.util.Log;

import com.swrve.sdk.a.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class am {
	public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	public static int appId;
	public static String apiKey;
	private static final Resources resources = new Resources();

	/**
	 * Events only go to memory and the log; the real analytics library queues them for upload to
	 * its service.
	 */
	private static void log(String s) {
		events.add(s);
		Log.i("Analytics", s);
	}

	public static void a(Application app, int id, String key, a config) {
		appId = id;
		apiKey = key;
		log("start " + id + " " + key);
	}

	public static void a(String name) {
		log("event " + name);
	}

	public static void a(String name, Map<String, String> payload) {
		log("event " + name + " " + payload);
	}

	public static void a(Map<String, String> attributes) {
		log("user " + attributes);
	}

	public static void a(String item, String currency, int cost, int quantity) {
		log("purchase " + item + " " + currency + " " + cost + " " + quantity);
	}

	public static void a(String currency, int amount) {
		log("given " + currency + " " + amount);
	}

	public static void a(String productId, double price, String localCurrency, ad rewards) {
		log("iap " + productId + " " + price + " " + localCurrency + " " + rewards);
	}

	public static Resources a() {
		return resources;
	}

	// Values by resource and attribute; empty unless put. Absent or unreadable values give the default.
	public static class Resources {
		private final Map<List<String>, String> values = new HashMap<>();

		public void put(String resource, String attribute, String value) {
			values.put(Arrays.asList(resource, attribute), value);
		}

		public int a(String resource, String attribute, int def) {
			try {
				return Integer.parseInt(values.get(Arrays.asList(resource, attribute)));
			} catch (RuntimeException e) {
				return def;
			}
		}

		public float a(String resource, String attribute, float def) {
			try {
				return Float.parseFloat(values.get(Arrays.asList(resource, attribute)));
			} catch (RuntimeException e) {
				return def;
			}
		}

		public String a(String resource, String attribute, String def) {
			String v = values.get(Arrays.asList(resource, attribute));
			return v != null ? v : def;
		}
	}
}
