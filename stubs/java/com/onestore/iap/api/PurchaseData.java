// Stand-in for the ONE store IAP SDK (not served by any registry): one purchase as the store reports it.
package com.onestore.iap.api;

/**
 * Has fewer getters than the ONE store SDK's PurchaseData, which also gives order ID, purchase
 * time and developer payload.
 */
public class PurchaseData {
	private final String productId;
	private final String purchaseId;
	private final String purchaseData;
	private final String signature;

	public PurchaseData(String productId, String purchaseId, String purchaseData, String signature) {
		this.productId = productId;
		this.purchaseId = purchaseId;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	public String getProductId() {
		return productId;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return purchaseData;
	}
}
