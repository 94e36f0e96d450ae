// Billing library stand-in: a result; code 0 is success.
package org.onepf.oms.appstore.googleUtils;

public class c {
	public final int a;

	public c(int code) {
		a = code;
	}

	public boolean a() {
		return a == 0;
	}

	public boolean b() {
		return !a();
	}

	public String toString() {
		return "result " + a;
	}
}
