// Stand-in for Google Play's in-app billing service (a billing service, not rebuilt): only what
// GPGoogleIAP calls. The buy intent is started for result by the caller; the store's answer to it is
// unpaid unless a test's own call to setPaid(true) says otherwise. Purchases stay owned until consumed.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InAppBillingService {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";

	private static boolean paid = false;
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	private boolean bound = false;

	public static class Purchase {
		private final String type;
		private final String sku;
		private final String orderId = "GPA." + UUID.randomUUID();
		private final String token = UUID.randomUUID().toString();

		Purchase(String type, String sku) {
			this.type = type;
			this.sku = sku;
		}

		public String getSku() {
			return sku;
		}

		public String getOrderId() {
			return orderId;
		}

		public String getToken() {
			return token;
		}

		public String getOriginalJson() {
			return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
		}
	}

	/** Only a test's own call may make the store answer paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public InAppBillingService(Context context) {
	}

	public void bind(Runnable onConnected) {
		bound = true;
		new Handler(Looper.getMainLooper()).post(onConnected);
	}

	public void unbind() {
		bound = false;
	}

	public List<Purchase> getPurchases(String itemType) {
		List<Purchase> result = new ArrayList<Purchase>();
		for (Purchase purchase : owned)
			if (bound && purchase.type.equals(itemType))
				result.add(purchase);
		return result;
	}

	/** The intent of the store's payment screen, or null when the service is not bound. */
	public Intent getBuyIntent(String sku, String itemType, String payload) {
		if (!bound)
			return null;
		return new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", itemType).putExtra("payload", payload);
	}

	/** The store's answer to the payment screen's result: the new purchase, or null when unpaid. */
	public Purchase getPurchaseResult(Intent data) {
		if (!paid || data == null || data.getStringExtra("sku") == null)
			return null;
		Purchase purchase = new Purchase(data.getStringExtra("type"), data.getStringExtra("sku"));
		owned.add(purchase);
		return purchase;
	}

	/** Returns true when the purchase was owned and is now consumed. */
	public boolean consumePurchase(String token) {
		for (Purchase purchase : owned) {
			if (bound && purchase.token.equals(token)) {
				owned.remove(purchase);
				return true;
			}
		}
		return false;
	}
}
