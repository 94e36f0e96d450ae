// Billing library stand-in: a bad SKU mapping.
package org.onepf.oms;

public class SkuMappingException extends RuntimeException {
	public SkuMappingException(String message) {
		super(message);
	}

	public static SkuMappingException a(int code) {
		switch (code) {
		case 1:
			return new SkuMappingException("SKU is empty");
		case 2:
			return new SkuMappingException("store name is empty");
		case 3:
			return new SkuMappingException("store SKU is empty");
		default:
			return new SkuMappingException("SKU mapping error " + code);
		}
	}
}
