/*
 * Robolectric tests for the purchase flow through RALVATIX. They run against PlatformServer and
 * against the InAppBillingService and PurchaseClient classes, whose paid state the tests switch.
 * purchase() starts a buy, answers the store screen the SDK opened and waits for
 * didFinishedBilling. The tests then read game.events and the requests the server recorded. They
 * cover unpaid, cancelled and refused payments for both stores, subscriptions, failures before any
 * store opens, product lists per country, and store teardown on destroy.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.onestore.iap.api.PurchaseClient;
import com.ralvatix.iap.GPBilling;
import com.ralvatix.iap.GPGoogleIAP;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.server.PlatformServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends SdkTestBase {
	/** Starts a purchase and answers the store's payment screen with resultCode. */
	private void purchase(String productId, boolean subscribe, int requestCode, int resultCode) {
		// Events are cleared first so that events.get(0) in the caller is this purchase's result.
		game.events.clear();
		if (subscribe)
			RALVATIX.SubscribeItem(productId);
		else
			RALVATIX.PurchaseItem(productId);
		// The store screen starts asynchronously, so the helper waits until it is queued before
		// taking it.
		await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The request code shows which store handled the buy: REQUEST_PURCHASE_IAP for one and
		// PURCHASE_REQUEST_CODE for the other.
		assertEquals(requestCode, started.requestCode);
		// The started intent is passed back as the result data as well.
		shadowOf(game).receiveResult(started.intent, resultCode, started.intent);
		await(() -> game.events.stream().anyMatch(e -> e.startsWith("didFinishedBilling")));
	}

	/**
	 * Counts recorded requests whose text starts with the given method and path, for example "POST
	 * /purchase/logfail".
	 */
	private long count(String request) {
		return PlatformServer.requests.stream().filter(r -> r.startsWith(request)).count();
	}

	@Test
	public void googlePurchaseUnpaidCanceledAndRefused() {
		loginGuest();
		// setPaid has not been called yet, so RESULT_OK from the screen still ends as -1. The
		// payment key stays set and one failure log is sent.
		purchase("gem_100", false, RALVATIX.REQUEST_PURCHASE_IAP, Activity.RESULT_OK);
		assertFalse(GPBilling.paymentKey.isEmpty());
		assertEquals("didFinishedBilling -1", game.events.get(0));
		await(() -> count("POST /purchase/logfail") == 1);

		// Cancelling at the store screen reports -2 instead of -1.
		purchase("gem_100", false, RALVATIX.REQUEST_PURCHASE_IAP, Activity.RESULT_CANCELED);
		assertEquals("didFinishedBilling -2", game.events.get(0));

		InAppBillingService.setPaid(true);
		// Paid now, but the outcome is still -1. Verify is posted with the payment key and the
		// purchase token, and the user's paymentKey is empty afterwards.
		purchase("gem_100", false, RALVATIX.REQUEST_PURCHASE_IAP, Activity.RESULT_OK);
		assertEquals("didFinishedBilling -1", game.events.get(0));
		assertTrue(requested("POST /purchase/verify {\"paymentKey\":\"" + GPBilling.paymentKey + "\",\"receiptData\":\"" + GPBilling.purchaseToken));
		assertEquals("", RALVATIX.getUser().paymentKey);

		// GPGoogleIAP.onActivityResult does not handle a result with the other store's request
		// code and returns false.
		assertFalse(GPGoogleIAP.onActivityResult(RALVATIX.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null));
	}

	@Test
	public void purchaseFailsBeforeStoreWithoutLoginOrForUnknownProduct() {
		// Without login, the purchase fails at once and purchase init is never requested.
		RALVATIX.PurchaseItem("gem_100");
		awaitEvent("didFinishedBilling -1");
		assertFalse(requested("POST /purchase/init"));

		loginGuest();
		// After login, an unknown product also fails, and no store screen is opened.
		RALVATIX.PurchaseItem("no_such_item");
		awaitEvent("didFinishedBilling -1");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void googleSubscriptionIsVerifiedWithoutConsume() {
		loginGuest();
		InAppBillingService.setPaid(true);
		// The subscription path sends exactly one verify request and no failure log.
		purchase("vip_month", true, RALVATIX.REQUEST_PURCHASE_IAP, Activity.RESULT_OK);
		assertEquals("didFinishedBilling -1", game.events.get(0));
		assertEquals(1, count("POST /purchase/verify"));
		assertEquals(0, count("POST /purchase/logfail"));
	}

	@Test
	public void onestorePurchaseUnpaidAndRefusedPurchaseKept() {
		// Emptying the owned list keeps the init's purchase query from finding items left over
		// from other tests.
		PurchaseClient.getOwned().clear();
		// After this re-init, purchases use PURCHASE_REQUEST_CODE. The test waits for the purchase
		// query to finish before logging in.
		RALVATIX.initSDK("example-game", 0, false, game);
		await(() -> logged("queryPurchasesAsync onSuccess"));
		loginGuest();

		purchase("gem_100", false, RALVATIX.PURCHASE_REQUEST_CODE, Activity.RESULT_OK);
		assertEquals("didFinishedBilling -1", game.events.get(0));
		await(() -> count("POST /purchase/logfail") == 1);

		PurchaseClient.setPaid(true);
		purchase("gem_100", false, RALVATIX.PURCHASE_REQUEST_CODE, Activity.RESULT_OK);
		assertEquals("didFinishedBilling -1", game.events.get(0));
		// The refused purchase stays owned instead of being consumed.
		assertEquals(1, PurchaseClient.getOwned().size());

		// The leftover is checked at the next start, refused and kept.
		RALVATIX.initSDK("example-game", 0, false, game);
		await(() -> logged("onLoadPurchaseInApp() :: purchaseDataList - [{"));
		assertEquals(1, PurchaseClient.getOwned().size());
		assertFalse(requested("POST /purchase/verify"));

		game.events.clear();
		// On this store, SubscribeItem reports -1 synchronously, with no wait.
		RALVATIX.SubscribeItem("vip_month");
		assertEquals("didFinishedBilling -1", game.events.get(0));
	}

	@Test
	public void productListPerCountry() {
		// Before login the result is the empty object {}. After login, KR returns an array that
		// contains gem_500, and an unknown country returns [].
		RALVATIX.GetAllProducts("KR");
		awaitEvent("didFinishedGetAllProducts {}");

		loginGuest();
		RALVATIX.GetAllProducts("KR");
		await(() -> game.events.stream().anyMatch(e -> e.startsWith("didFinishedGetAllProducts [{")));
		assertTrue(game.events.get(0).contains("\"marketProductKey\":\"gem_500\""));
		RALVATIX.GetAllProducts("ZZ");
		awaitEvent("didFinishedGetAllProducts []");
	}

	@Test
	public void destroyFinishesEachStore() {
		loginGuest();
		// Once the game activity is destroyed, a purchase fails without opening any store screen.
		controller.pause().stop().destroy();
		RALVATIX.PurchaseItem("gem_100");
		awaitEvent("didFinishedBilling -1");
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		RALVATIX.initSDK("example-game", 0, false, game);
		await(() -> logged("queryPurchasesAsync onSuccess"));
		// Calling onCRDestroy directly after a fresh init has the same effect.
		RALVATIX.onCRDestroy(game);
		game.events.clear();
		RALVATIX.PurchaseItem("gem_100");
		awaitEvent("didFinishedBilling -1");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}
}
