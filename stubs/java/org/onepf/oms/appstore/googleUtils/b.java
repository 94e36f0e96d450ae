// Billing library stand-in: the listener interfaces.
package org.onepf.oms.appstore.googleUtils;

public interface b {
	// consume finished
	interface a {
		void a(org.onepf.oms.appstore.googleUtils.e purchase, org.onepf.oms.appstore.googleUtils.c result);
	}

	// purchase finished
	interface c {
		void a(org.onepf.oms.appstore.googleUtils.c result, org.onepf.oms.appstore.googleUtils.e purchase);
	}

	// setup finished
	interface d {
		void a(org.onepf.oms.appstore.googleUtils.c result);
	}

	// inventory
	interface e {
		void a(org.onepf.oms.appstore.googleUtils.c result, org.onepf.oms.appstore.googleUtils.d inventory);
	}
}
