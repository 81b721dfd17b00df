// Stand-in for the ONE store IAP SDK's PurchaseClient (not served by any registry), a billing service
// that is not rebuilt: only the members GPOnestoreIAP calls. Listeners are answered on the main looper.
// The payment screen is an intent started for result; its answer is unpaid unless a test's own call
// to setPaid(true) says otherwise. Purchases it reports stay owned until consumed.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseClient {
	public static final String ACTION_PAYMENT = "com.onestore.iap.PAYMENT";
	public static final String ACTION_UPDATE = "com.onestore.iap.UPDATE";

	private static boolean paid = false;
	private static final List<PurchaseData> owned = new ArrayList<PurchaseData>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected = false;
	private PurchaseFlowListener pendingFlow;
	private String pendingProductId;

	public interface ErrorListener {
		void onErrorRemoteException();
		void onErrorSecurityException();
		void onErrorNeedUpdateException();
	}

	public interface ServiceConnectionListener {
		void onConnected();
		void onDisconnected();
		void onErrorNeedUpdateException();
	}

	public interface BillingSupportedListener extends ErrorListener {
		void onSuccess();
		void onError(IapResult result);
	}

	public interface PurchaseFlowListener extends ErrorListener {
		void onSuccess(PurchaseData purchaseData);
		void onError(IapResult result);
	}

	public interface ConsumeListener extends ErrorListener {
		void onSuccess(PurchaseData purchaseData);
		void onError(IapResult result);
	}

	public interface QueryPurchaseListener extends ErrorListener {
		void onSuccess(List<PurchaseData> purchaseDataList, String productType);
		void onError(IapResult result);
	}

	/** Only a test's own call may make the payment screen answer paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Both arguments are ignored here, while ONE store's client uses the public key to check
	 * purchase signatures.
	 */
	public PurchaseClient(Context context, String publicKey) {
	}

	public void connect(final ServiceConnectionListener listener) {
		connected = true;
		handler.post(listener::onConnected);
	}

	public void terminate() {
		connected = false;
	}

	public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
		handler.post(() -> {
			if (connected)
				listener.onSuccess();
			else
				listener.onErrorRemoteException();
		});
	}

	public static void launchUpdateOrInstallFlow(Activity activity) {
		activity.startActivity(new Intent(ACTION_UPDATE));
	}

	public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
			String productName, String productType, String devPayload, String gameUserId,
			boolean promotionApplicable, final PurchaseFlowListener listener) {
		if (!connected) {
			handler.post(listener::onErrorRemoteException);
			return false;
		}
		pendingFlow = listener;
		pendingProductId = productId;
		activity.startActivityForResult(new Intent(ACTION_PAYMENT).putExtra("productId", productId)
				.putExtra("payload", devPayload), requestCode);
		return true;
	}

	/** The payment screen's answer: unpaid is an error; paid reports an owned purchase. */
	public boolean handlePurchaseData(Intent data) {
		final PurchaseFlowListener listener = pendingFlow;
		if (listener == null)
			return false;
		pendingFlow = null;
		if (!paid) {
			handler.post(() -> listener.onError(IapResult.RESULT_ERROR));
			return true;
		}
		String purchaseId = UUID.randomUUID().toString();
		final PurchaseData purchase = new PurchaseData(pendingProductId, purchaseId,
				"{\"productId\":\"" + pendingProductId + "\",\"purchaseId\":\"" + purchaseId + "\"}", "");
		owned.add(purchase);
		handler.post(() -> listener.onSuccess(purchase));
		return true;
	}

	public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
		final List<PurchaseData> list = new ArrayList<PurchaseData>(owned);
		handler.post(() -> {
			if (connected)
				listener.onSuccess(list, productType);
			else
				listener.onErrorRemoteException();
		});
	}

	public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
		handler.post(() -> {
			if (!connected)
				listener.onErrorRemoteException();
			else if (owned.remove(purchaseData))
				listener.onSuccess(purchaseData);
			else
				listener.onError(new IapResult(8, "item not owned"));
		});
	}

	/** Purchases reported and not yet consumed. */
	public static List<PurchaseData> getOwned() {
		return owned;
	}
}
