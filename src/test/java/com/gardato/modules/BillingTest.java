/*
 * Tests of in-app billing driven through EActivity.helper codes: 4 runs setup, 5 buys a SKU and 12
 * frees a held purchase slot. The engine hears the results as iapRespond, setPrice, check and
 * consume log lines. EIAP's private arrays are reached by reflection, and each test resets billing
 * with EIAP.onDestroy and helper 4, then waits in idle() for the inventory threads.
 */
package com.gardato.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.gardato.engine.EActivity;
import com.gardato.engine.Host;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.Store;
import org.onepf.oms.appstore.googleUtils.e;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static Field f(String name) throws Exception {
		Field f = EIAP.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static String sku(int n) throws Exception {
		// n indexes EIAP's SKU table the same way helper's second argument does.
		return ((String[]) f("skus").get(null))[n];
	}

	static int count(String call) {
		return Collections.frequency(Host.engine(), call);
	}

	// Waits until every inventory thread has passed the last SKU.
	static void idle() throws Exception {
		// Each setup logs iapRespond(9, 1, 0) and each inventory pass ends with iapRespond(8, 5,
		// 0) for the last SKU, index 5; equal counts mean every pass is done, waiting up to five
		// seconds.
		for (int i = 0; i < 500 && count("iapRespond(8, 5, 0)") < count("iapRespond(9, 1, 0)"); i++) Thread.sleep(10);
	}

	static void setup() throws Exception {
		EIAP.onDestroy();
		EActivity.helper(4, 0, 0);
		idle();
	}

	// Where the engine would keep a purchase it accepted.
	static void keep(int slot, String sku, boolean manual) throws Exception {
		e p = new e();
		p.d = sku;
		p.i = "t";
		p.j = "s";
		((e[]) f("pendingPurchases").get(null))[slot] = p;
		((boolean[]) f("pendingManual").get(null))[slot] = manual;
	}

	@Test
	public void setupResolvesTheStoreAndPrices() throws Exception {
		EActivity a = Host.launch().get();
		idle();
		f("wasManualInit").set(null, false);
		EIAP.onDestroy();
		// With no setup finished, a purchase request is answered with iapRespond(6, 0, 1).
		EIAP.init(false);
		EActivity.helper(5, 0, 0);
		assertTrue(Host.engine().contains("iapRespond(6, 0, 1)"));

		int n = Host.engine().size();
		SharedPreferences prefs = a.getPreferences(0);
		prefs.edit().clear().commit(); // a first run: no store saved yet
		Store.price(sku(0), "$0.99");
		EActivity.helper(4, 0, 0);
		assertEquals(0, prefs.getInt("storeN", -1));
		assertEquals("com.google.play", prefs.getString("storeL", null));
		idle();
		List<String> c = Host.engine().subList(n, Host.engine().size());
		// Only sku(0) has a price, so it gets setPrice(true, 0, $0.99) and SKUs 1 to 5 get
		// setPrice(false, i, null).
		assertTrue(c.containsAll(List.of("iapRespond(9, 1, 0)", "iapRespond(10, 0, 0)", "setPrice(true, 0, $0.99)")));
		for (int i = 1; i < 6; i++) assertTrue(c.contains("setPrice(false, " + i + ", null)"));
		assertEquals(1, EActivity.helper(7, 0, 0));
		assertEquals(0, EActivity.helper(8, 0, 0));
		assertEquals(0, EActivity.helper(9, 0, 0));
	}

	@Test
	public void buyReportsToTheEngine() throws Exception {
		Host.launch();
		EIAP.onDestroy();
		EActivity.helper(5, 1, 0);
		assertTrue(Host.engine().contains("iapRespond(6, 1, 1)"));
		setup();

		// unpaid: failed (4) with code 1 (1) on this store (2), no purchase so no SKU (-1)
		EActivity.helper(5, 0, 0);
		assertTrue(Host.engine().contains("check(0, -1, 7, -1, null, null, null) = 0"));

		Store.pay(sku(1));
		EActivity.helper(5, 1, 0);
		// The back-reference \2 ties order, token and signature to one number, and group 1
		// captures the slot passed to helper 12.
		Matcher m = Pattern.compile("check\\(0, 1, 2, (\\d+), order-(\\d+), token-\\2, sig-\\2\\) = 0").matcher(String.join("\n", Host.engine()));
		assertTrue(Host.engine().toString(), m.find());
		// refused, so its slot was freed: nothing left there to consume
		EActivity.helper(12, Integer.parseInt(m.group(1)), 1);
		assertTrue(Host.logs("Billing").stream().noneMatch(s -> s.startsWith("consumed")));

		boolean[] on = (boolean[]) f("skuEnabled").get(null);
		on[4] = false; // as sms billing would leave it
		try {
			EActivity.helper(5, 4, 0);
		} finally {
			// Restored in finally because skuEnabled is static and the sandbox is shared.
			on[4] = true;
		}
		assertTrue(Host.engine().contains("iapRespond(6, 4, 2)"));
	}

	@Test
	public void freeConsumesOrReleasesASlot() throws Exception {
		Host.launch();
		setup();
		String s = sku(2);
		Store.pay(s);
		EActivity.helper(5, 2, 0);
		// Slot 19 is marked manual, and freeing it with 1 consumes the SKU at the store.
		keep(19, s, true);
		EActivity.helper(12, 19, 1);
		assertTrue(Host.logs("Billing").contains("consumed " + s));

		keep(18, s, false);
		EActivity.helper(12, 18, 0);
		EActivity.helper(12, 18, 1);
		keep(17, s, false);
		EActivity.helper(12, 17, 1);
		// Across the four helper 12 calls the engine is told consume only twice, with exactly
		// these arguments.
		assertEquals("[consume(2, 16, 0), consume(2, 0, 0)]", Host.engine().stream().filter(c -> c.startsWith("consume")).toList().toString());
	}

	@Test
	public void activityResultsReachBillingAndMail() throws Exception {
		EActivity a = Host.launch().get();
		setup();
		org.onepf.oms.a.b.a(); // the billing library's debug log, as iapRespond(5) != 0 turns on
		for (int code : new int[] {10001, 5000, 5001, 5002}) {
			Intent i = new Intent("r" + code);
			a.startActivityForResult(i, code);
			// Result -1 is RESULT_OK, with no data.
			shadowOf(a).receiveResult(i, -1, null);
		}
		assertTrue(Host.logs("Billing").contains("handleActivityResult() requestCode: 10001 resultCode: -1 data: null"));
		assertEquals(2, count("emailCallback(false)"));
	}

	@Test
	public void teardownThenSetupAgain() throws Exception {
		Host.launch();
		setup();
		int setups = count("iapRespond(9, 1, 0)");
		EActivity.helper(4, 0, 0);
		// A second helper 4 while set up must not run setup again, so the iapRespond(9, 1, 0)
		// count stays the same.
		assertEquals(setups, count("iapRespond(9, 1, 0)"));

		Store.pay(sku(3));
		EActivity.helper(5, 3, 0);
		String bought = Host.engine().stream().filter(c -> c.startsWith("check(0, 3, 2, ")).findFirst().get();
		int saves = count("iapRespond(10, 0, 0)");
		setup();
		assertEquals(setups + 1, count("iapRespond(9, 1, 0)"));
		// After teardown and a new setup the purchase is not saved again, so the iapRespond(10, 0,
		// 0) count is unchanged.
		assertEquals(saves, count("iapRespond(10, 0, 0)"));
		// what the store still owns comes back to the engine, as manual (16)
		Host.await(bought.replace(", 2, ", ", 18, "));
	}
}
