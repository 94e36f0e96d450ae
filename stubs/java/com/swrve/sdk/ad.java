// Analytics stand-in: the rewards of a real-money purchase, listed by toString.
package com.swrve.sdk;

import java.util.ArrayList;
import java.util.List;

public class ad {
	private final List<String> rewards = new ArrayList<>();

	public void a(String currency, int amount) {
		rewards.add(currency + "=" + amount);
	}

	@Override
	public String toString() {
		return rewards.toString();
	}
}
