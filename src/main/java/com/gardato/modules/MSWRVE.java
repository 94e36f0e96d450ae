/*
 * Static wrappers that start the Swrve SDK with an id and key from ELib. They pass events, profile
 * maps, purchases, currency grants and IAP reports to am, and read typed values through am.a().
 * Numeric event values travel as strings in a one-entry map. Only onCreate catches exceptions.
 */
package com.gardato.modules;

import android.app.Application;
import android.util.Log;

import com.gardato.engine.ELib;
import com.swrve.sdk.a.a;
import com.swrve.sdk.ad;
import com.swrve.sdk.am;

import java.util.HashMap;

public class MSWRVE {
	
	/**
	 * Any exception from building the config or from am.a is logged and swallowed, so a failed
	 * setup does not stop the app.
	 */
	public static void onCreate(Application application) {
		try {
			a swrveConfig = new a();			
			am.a(application, ELib.SwrveGetID(), ELib.SwrveGetKey(), swrveConfig);
		} catch (Exception exp) {
			Log.e("Swrve", "Could not initialize the Swrve SDK", exp);
		}
	}
	
	public static void event(String name) {	
		am.a(name);
	}
	
	/**
	 * value0 becomes its decimal string, so 5 is sent as "5", and in the float overload 1.5f is
	 * sent as "1.5".
	 */
	public static void event(String name, String property0, int value0) {	
		HashMap<String, String> h = new HashMap<String, String>();
		h.put(property0, Integer.toString(value0));		
		am.a(name, h);
	}
	public static void event(String name, String property0, float value0) {	
		HashMap<String, String> h = new HashMap<String, String>();
		h.put(property0, Float.toString(value0));		
		am.a(name, h);
	}
	
	public static void event(String name, HashMap<String, String> h) {	
		am.a(name, h);
	}
	
	public static void profile(HashMap<String, String> h) {	
		am.a(h);
	}
	
	public static int getInt(String name, String property0, int value0) {
		return am.a().a(name, property0, value0);
	}
	
	public static float getFloat(String name, String property0, float value0) {
		return am.a().a(name, property0, value0);
		
	}
	public static String getString(String name, String property0, String value0) {
		return am.a().a(name, property0, value0);
	}
	
	public static void purchase(String item, String currency, int cost, int quantity) {
		am.a(item, currency, cost, quantity);
	}
	
	public static void given(String currency, int amount) {
		am.a(currency, amount);
	}
	
	/**
	 * The reward, one currency and amount, is packed into an ad object before the report.
	 */
	public static void iap(String productId, double price, String localCurrency, String rewardCurrency, int rewardAmount) {
		ad rewards = new ad();
		rewards.a(rewardCurrency, rewardAmount);
		am.a(productId, price, localCurrency, rewards);
	}
	
	
}
