// Billing library stand-in: SKU details (d is the price).
package org.onepf.oms.appstore.googleUtils;

public class g {
	public String d;
}
