/*
 * Robolectric tests of the crash-reporting and analytics bridges. They cover the
 * EActivity.MCrashlytics codes, MSWRVE calls reaching the Swrve SDK's recorded event list, and
 * typed lookups of remote values with their defaults. Events are compared after a mark so that
 * lines from the launch don't count.
 */
package com.gardato.modules;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.Crashlytics;
import com.gardato.engine.EActivity;
import com.gardato.engine.Host;
import com.swrve.sdk.am;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void crashReportsAndAnswers() {
		Host.launch();
		// Code 0 sets the crash user id from the number, so 42 becomes the string "42".
		EActivity.MCrashlytics(0, "x", "p", "k", 42);
		assertEquals("42", Crashlytics.getInstance().core.userId);
		// Codes 1 to 3 log an Answers event named by the second argument: 1 with no attributes, 2
		// with the string pair, 3 with the number under the first key; code 4 logs nothing under
		// Answers.
		EActivity.MCrashlytics(1, "race", "p", "k", 1);
		EActivity.MCrashlytics(2, "win", "car", "red", 1);
		EActivity.MCrashlytics(3, "lap", "time", "k", 12);
		EActivity.MCrashlytics(4, "x", "p", "k", 1);
		assertEquals(List.of("race {}", "win {car=red}", "lap {time=12}"), Host.logs("Answers"));
	}

	@Test
	public void eventsReachTheService() {
		Host.launch();
		// Counts the events already recorded, so only this test's events are compared.
		int n = am.events.size();
		HashMap<String, String> h = new HashMap<>(Map.of("car", "red"));
		MSWRVE.event("race");
		MSWRVE.event("race", "level", 7);
		MSWRVE.event("lap", "time", 1.5f);
		MSWRVE.event("win", h);
		MSWRVE.profile(h);
		MSWRVE.purchase("car", "coins", 100, 2);
		MSWRVE.given("coins", 50);
		MSWRVE.iap("pack", 0.99, "USD", "coins", 100);
		assertEquals(List.of("event race", "event race {level=7}", "event lap {time=1.5}", "event win {car=red}",
				"user {car=red}", "purchase car coins 100 2", "given coins 50", "iap pack 0.99 USD [coins=100]"),
				am.events.subList(n, am.events.size()));
	}

	@Test
	public void valuesFallBackToTheDefault() {
		Host.launch();
		am.a().put("shop", "price", "5");
		am.a().put("shop", "name", "car");
		assertEquals(5, MSWRVE.getInt("shop", "price", 1));
		// A value that doesn't parse as a number, like "car", falls back to the default just as a
		// missing key does.
		assertEquals(1, MSWRVE.getInt("shop", "name", 1));
		assertEquals(1, MSWRVE.getInt("shop", "none", 1));
		assertEquals(5f, MSWRVE.getFloat("shop", "price", 1f), 0);
		assertEquals(1f, MSWRVE.getFloat("shop", "name", 1f), 0);
		assertEquals(1f, MSWRVE.getFloat("shop", "none", 1f), 0);
		assertEquals("car", MSWRVE.getString("shop", "name", "x"));
		assertEquals("x", MSWRVE.getString("shop", "none", "x"));
	}
}
