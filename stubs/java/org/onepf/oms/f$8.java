// Billing library stand-in: inventory task; asks the current store about the SKUs and reports to the listener.
package org.onepf.oms;

import java.util.List;

import org.onepf.oms.appstore.Store;
import org.onepf.oms.appstore.googleUtils.b;
import org.onepf.oms.appstore.googleUtils.c;

public class f$8 implements Runnable {
	private final Store store;
	private final List<String> skus;
	private final b.e listener;

	public f$8(f helper, List<String> skus, b.e listener) {
		store = helper.d_3; // the store of this setup, even if the helper is torn down meanwhile
		this.skus = skus;
		this.listener = listener;
	}

	public void run() {
		listener.a(new c(0), store.inventory(skus));
	}
}
