// Billing library stand-in: a purchase (d sku, g order id, h payload, i token, j signature).
package org.onepf.oms.appstore.googleUtils;

public class e {
	public String d, g, h, i, j;

	public String toString() {
		return "purchase " + d + " " + g;
	}
}
