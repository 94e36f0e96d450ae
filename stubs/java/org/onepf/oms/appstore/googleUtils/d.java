// Billing library stand-in: an inventory (SKU details and purchases, by SKU).
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class d {
	public final Map<String, g> a = new HashMap<>();
	public final Map<String, e> b = new HashMap<>();
}
