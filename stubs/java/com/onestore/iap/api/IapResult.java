// Stand-in for the ONE store IAP SDK (not served by any registry): a result code and its description.
package com.onestore.iap.api;

public class IapResult {
	public static final IapResult RESULT_ERROR = new IapResult(6, "payment was not completed");

	private final int code;
	private final String description;

	public IapResult(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "IapResult{code=" + code + ", description=" + description + "}";
	}
}
