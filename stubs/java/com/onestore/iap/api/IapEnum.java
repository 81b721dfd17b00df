// Stand-in for the ONE store IAP SDK (not served by any registry): only the members GPOnestoreIAP calls.
package com.onestore.iap.api;

public class IapEnum {
	public enum ProductType {
		IN_APP("inapp"), AUTO("auto");

		private final String type;

		ProductType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}
}
