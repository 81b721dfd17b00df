/*
 * mService and mItemType are the state shared between calls, so initIAP must run first; while
 * mService is null, launchPurchaseFlow fails with didFinishedBilling(-1). launchPurchaseFlow
 * records the product in GPBilling and the item type here, then opens the buy intent.
 * onActivityResult uses that item type to decide whether to consume, copies the token, receipt and
 * order id into GPBilling, and hands off to GPBilling.verifyItem, which reports the final code.
 * Before verification, a cancel maps to -2 and every other failure to -1.
 */
package com.ralvatix.iap;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

import java.util.UUID;

/**
 * Static wrapper around Google Play billing, shaped like GPOnestoreIAP. initIAP connects and consumes
 * in-app purchases left owned by an earlier session; a purchase or subscription is started for result
 * with RALVATIX.REQUEST_PURCHASE_IAP and ends in onActivityResult.
 */
public class GPGoogleIAP {
	private static InAppBillingService mService;
	/**
	 * Set by each launchPurchaseFlow and read in onActivityResult, so it holds only the type of
	 * the most recent flow.
	 */
	private static String mItemType = InAppBillingService.ITEM_TYPE_INAPP;

	public static void initIAP() {
		GPLog.pushLog("[GPGoogleIAP] initIAP");

		mService = new InAppBillingService(RALVATIX.getContext());
		mService.bind(new Runnable() {
			@Override
			public void run() {
				GPLog.pushLog("[GPGoogleIAP] service connected");

				// An unconsumed item cannot be bought again, so leftovers are consumed first.
				for (InAppBillingService.Purchase purchase : mService.getPurchases(InAppBillingService.ITEM_TYPE_INAPP)) {
					GPLog.pushLog("[GPGoogleIAP] consume leftover : " + purchase.getSku() + " " + mService.consumePurchase(purchase.getToken()));
				}
			}
		});
	}

	public static void finishIAP() {
		if (mService == null) {
			GPLog.pushLog("[GPGoogleIAP] service is not initialized");
			return;
		}

		mService.unbind();
	}

	public static void purchaseItem(String productID) {
		launchPurchaseFlow(productID, InAppBillingService.ITEM_TYPE_INAPP);
	}

	public static void subscribeItem(String productID) {
		launchPurchaseFlow(productID, InAppBillingService.ITEM_TYPE_SUBS);
	}

	private static void launchPurchaseFlow(String productID, String itemType) {
		GPLog.pushLog("[GPGoogleIAP] launchPurchaseFlow : " + productID + " type : " + itemType);

		GPBilling.productID = productID;
		mItemType = itemType;

		// A missing service, such as before initIAP has been called, and a null intent both end in
		// didFinishedBilling(-1) below.
		Intent buyIntent = mService == null ? null : mService.getBuyIntent(productID, itemType, UUID.randomUUID().toString());
		if (buyIntent == null) {
			GPLog.pushLog("[GPGoogleIAP] failed to get buy intent.(EBILLING_FAILED)");
			RALVATIX.getMainListener().didFinishedBilling(-1);
			return;
		}

		((Activity) RALVATIX.getContext()).startActivityForResult(buyIntent, RALVATIX.REQUEST_PURCHASE_IAP);
	}

	/**
	 * Returns false only for other request codes, so the caller can try other handlers; each
	 * REQUEST_PURCHASE_IAP result is handled here with exactly one outcome.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RALVATIX.REQUEST_PURCHASE_IAP)
			return false;

		// Any result other than OK, not only RESULT_CANCELED, is treated as a user cancel: -2 to
		// the host and code "1" to the platform log.
		if (resultCode != Activity.RESULT_OK) {
			GPLog.pushLog("[GPGoogleIAP] canceled to purchase.(CRBILLING_CANCELED)");
			GPPlatformAPI.logIAP("1", "user canceled", null);
			RALVATIX.getMainListener().didFinishedBilling(-2);
			return true;
		}

		InAppBillingService.Purchase purchase = mService.getPurchaseResult(data);
		if (purchase == null) {
			GPLog.pushLog("[GPGoogleIAP] failed to purchase.(EBILLING_FAILED)");
			GPPlatformAPI.logIAP("6", "payment was not completed", null);
			RALVATIX.getMainListener().didFinishedBilling(-1);
			return true;
		}

		// In-app items are consumed so they can be bought again; subscriptions stay owned.
		if (InAppBillingService.ITEM_TYPE_INAPP.equals(mItemType) && !mService.consumePurchase(purchase.getToken())) {
			GPLog.pushLog("[GPGoogleIAP] failed to consume.(EBILLING_FAILED)");
			GPPlatformAPI.logIAP("8", "consume failed", null);
			RALVATIX.getMainListener().didFinishedBilling(-1);
			return true;
		}

		// Filled only on success, just before verification; on the failure paths above, these
		// fields keep the values from the previous purchase.
		GPBilling.purchaseToken = purchase.getToken();
		GPBilling.purchaseReceipt = purchase.getOriginalJson();
		GPBilling.purchaseTransactionID = purchase.getOrderId();
		GPLog.pushLog("[GPGoogleIAP] txid : " + GPBilling.purchaseTransactionID + " token : " + GPBilling.purchaseToken);

		// Passes the productID recorded when the flow started, not one read from the purchase.
		GPBilling.verifyItem(GPBilling.productID);
		return true;
	}
}
