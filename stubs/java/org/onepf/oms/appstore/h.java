// Billing library stand-in: the debug flag.
package org.onepf.oms.appstore;

public class h {
	public static boolean a_4;
}
