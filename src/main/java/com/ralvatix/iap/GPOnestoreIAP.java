/*
 * Drives ONE store in-app billing through one shared static PurchaseClient and turns its
 * asynchronous callbacks into results for GPBilling and the app's main listener. initIAP must run
 * first: connecting leads to a billing-support check, then a query of in-app purchases, and each
 * entry with a valid signature is consumed. purchaseItem stores the product id in GPBilling and
 * launches the purchase flow; the host activity must forward the activity result to
 * onActivityResult so the flow's listener can verify the signature and consume the item. A
 * consumed item fills GPBilling's receipt fields and calls GPBilling.verifyItem, while most
 * purchase and consume failures report -1 to didFinishedBilling and a user cancel reports -2.
 */
package com.ralvatix.iap;

import android.app.Activity;
import android.content.Intent;

import com.ralvatix.core.GPUtil;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.onestore.security.AppSecurity;

import java.util.List;

public class GPOnestoreIAP {
	/**
	 * Regenerated by AppSecurity on each requestPayment call; here it is only logged and passed to
	 * launchPurchaseFlowAsync.
	 */
	private static String devPayload = "";
	/**
	 * Null until initIAP runs; finishIAP, the billing check, loadPurchase and consumeItem log and
	 * return while it is null. finishIAP terminates the client but leaves the reference set.
	 */
	private static PurchaseClient mPurchaseClient;
	/**
	 * Passed as the version argument to the billing-support, purchase, query and consume calls.
	 */
	private final static int IAP_API_VERSION = 5;

	public static void initIAP() {
		GPLog.pushLog("[GPOnestoreIAP] initIAP");

		// The rest of the start-up chain runs from mServiceConnectionListener's callbacks, not
		// from here.
		mPurchaseClient = new PurchaseClient(RALVATIX.getContext(), AppSecurity.getPublicKey());
		mPurchaseClient.connect(mServiceConnectionListener);
	}

	public static void finishIAP() {
		if (mPurchaseClient == null) {
			GPLog.pushLog("PurchaseClient is not initialized");
			return;
		}

		mPurchaseClient.terminate();
	}

	private static void checkBillingSupportedAndLoadPurchases() {
		GPLog.pushLog("checkBillingSupportedAndLoadPurchases()");

		if (mPurchaseClient == null) {
			GPLog.pushLog("PurchaseClient is not initialized");
			return;
		}

		// On success mBillingSupportedListener queries in-app purchases, so purchases left
		// unconsumed from earlier runs are consumed at start-up.
		mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
	}

	private static void updateOrInstallOneStoreService() {
		// The cast requires RALVATIX.getContext() to be an Activity; any other context throws
		// ClassCastException.
		PurchaseClient.launchUpdateOrInstallFlow((Activity)RALVATIX.getContext());
	}

	public static void purchaseItem(String productID ) {
		GPLog.pushLog("[GPOnestoreIAP] purchaseItem : "+productID);

		// GPBilling.productID is shared state that the consume callback later passes to
		// verifyItem, so a second call before the first purchase completes replaces the id that
		// verification sees.
		GPBilling.productID = productID;
		requestPayment();
	}

	private static boolean requestPayment() {

		// A fresh payload for every request.
		devPayload = AppSecurity.generatePayload();
		GPLog.pushLog("[requestPayment] developer payload : " + devPayload);

		// PURCHASE_REQUEST_CODE must match the check in onActivityResult, or the result intent never
		// reaches handlePurchaseData.
		if(mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, (Activity)RALVATIX.getContext(),
				RALVATIX.PURCHASE_REQUEST_CODE, GPBilling.productID, "", IapEnum.ProductType.IN_APP.getType(), devPayload, "", false, mPurchaseFlowListener)==false) {
		}

		GPLog.pushLog("[requestPayment] AppID : " + RALVATIX.getOnestoreID() + " PID : " + GPBilling.productID);
		return true;
	}


	private static void loadPurchase( IapEnum.ProductType productType ) {
		GPLog.pushLog("loadPurchase() :: productType - " + productType.getType());

		if (mPurchaseClient == null) {
			GPLog.pushLog("PurchaseClient is not initialized");
			return;
		}

		// Results arrive in mQueryPurchaseListener, which acts only on the in-app product type.
		mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType.getType(), mQueryPurchaseListener);
	}

	private static void consumeItem( PurchaseData purchaseData ) {
		GPLog.pushLog("consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());

		if (mPurchaseClient == null) {
			GPLog.pushLog("PurchaseClient is not initialized");
			return;
		}

		// mConsumeListener then either records the receipt and calls verifyItem, or reports -1.
		mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, mConsumeListener);
	}

	//pay
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		// Other request codes are ignored, so the host can forward every activity result here. A
		// result other than RESULT_OK is only logged; no didFinishedBilling call is made on that
		// path.
		if(requestCode == RALVATIX.PURCHASE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// A false return is only logged here.
				if( mPurchaseClient.handlePurchaseData(data) == false ) {
					GPLog.pushLog("onActivityResult handlePurchaseData false ");
				}
			} else {
				GPLog.pushLog("onActivityResult user canceled");
			}
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Service Connection
	private static PurchaseClient.ServiceConnectionListener mServiceConnectionListener
	= new PurchaseClient.ServiceConnectionListener() {
		@Override
		public void onConnected() {
			GPLog.pushLog("Service connected");

			// Start-up chain: connection, then billing-support check, then purchase query.
			checkBillingSupportedAndLoadPurchases();
		}
		@Override
		public void onDisconnected() {
			GPLog.pushLog("Service disconnected");
		}
		@Override
		public void onErrorNeedUpdateException() {
			GPLog.pushLog("connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");

			// Starts the ONE store install or update flow; the connection is not retried here.
			updateOrInstallOneStoreService();
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// BillingSupport
	private static PurchaseClient.BillingSupportedListener mBillingSupportedListener
	= new PurchaseClient.BillingSupportedListener() {
		@Override
		public void onSuccess() {
			GPLog.pushLog("isBillingSupportedAsync onSuccess");

			// Only IN_APP purchases are queried at start-up.
			loadPurchase(IapEnum.ProductType.IN_APP);
		}
		@Override
		public void onError(IapResult result) {
			GPLog.pushLog("isBillingSupportedAsync onError, " + result.toString());
		}
		@Override
		public void onErrorRemoteException() {
			// The billing-check errors only log and alert; none of them calls didFinishedBilling.
			GPLog.pushLog("isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			GPUtil.showAlert("원스토어 서비스와 연결을 할 수 없습니다");
		}
		@Override
		public void onErrorSecurityException() {
			GPLog.pushLog("isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			GPUtil.showAlert("비정상 앱에서 결제가 요청되었습니다");
		}
		@Override
		public void onErrorNeedUpdateException() {
			GPLog.pushLog("isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");

			updateOrInstallOneStoreService();
		}
	};



	////////////////////////////////////////////////////////////////////////////////////////////////////
	// PurchaseFlow
	private static PurchaseClient.PurchaseFlowListener mPurchaseFlowListener
	= new PurchaseClient.PurchaseFlowListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			// 상품 결제 요청 성공
			// 'purchaseData'를 소비하지 않으면 다시 결제할 수 없다.
			GPLog.pushLog("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());

			// A failed signature check reports -1 and leaves the purchase unconsumed.
			if (!AppSecurity.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature())) {
				GPLog.pushLog("[requestPayment] failed to verify purchase signature.(EBILLING_FAILED)");
				RALVATIX.getMainListener().didFinishedBilling(-1);
				return;
			}

			consumeItem(purchaseData);
		}
		@Override
		public void onError(IapResult result) {
			// The code is formatted as decimal text for GPPlatformAPI.logIAP, e.g. code 7 becomes
			// "7".
			String code = String.format("%d", result.getCode());
			GPPlatformAPI.logIAP(code, result.getDescription(), null);
			//사용자취소
			if( result.getCode()==1 ) {
				GPLog.pushLog("[requestPayment] canceled to purchase.(CRBILLING_CANCELED)");
				RALVATIX.getMainListener().didFinishedBilling(-2);
			}else {
				// Code 7 reports nothing here; it reloads in-app purchases, each verified one is
				// consumed, and the outcome then comes from the consume callbacks.
				if (result.getCode() == 7) {
					loadPurchase(IapEnum.ProductType.IN_APP);
				} else {
					GPLog.pushLog("[requestPayment] failed to purchase.(EBILLING_FAILED)");
					RALVATIX.getMainListener().didFinishedBilling(-1);
				}
			}
			// 상품 결제 실패
			GPLog.pushLog("launchPurchaseFlowAsync onError, "+ result.toString());

		}
		@Override
		public void onErrorRemoteException() {
			GPLog.pushLog("launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			GPUtil.showAlert("원스토어 서비스와 연결을 할 수 없습니다");
			// Every flow error reports -1 except code 1, which reports -2, and code 7.
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}
		@Override
		public void onErrorSecurityException() {
			GPLog.pushLog("launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			GPUtil.showAlert("비정상 앱에서 결제가 요청되었습니다");
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}

		@Override
		public void onErrorNeedUpdateException() {
			GPLog.pushLog("launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");

			updateOrInstallOneStoreService();
			// Starts the update flow and still reports -1 for this purchase.
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}
	};


	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Consume
	private static PurchaseClient.ConsumeListener mConsumeListener
	= new PurchaseClient.ConsumeListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			// 아이템 소비 성공
			GPLog.pushLog("ConsumeListener onSuccess, " + purchaseData.toString());
			// Receipt and transaction id are both the ONE store purchase id; price stays empty and
			// the currency is fixed to KRW.
			GPBilling.purchaseReceipt = purchaseData.getPurchaseId();
			GPBilling.productPrice = "";
			GPBilling.productCurrency = "KRW";
			GPBilling.purchaseTransactionID = purchaseData.getPurchaseId();
			GPLog.pushLog("[ConsumeListener] txid : " +GPBilling.purchaseTransactionID+ " receipt : "+GPBilling.purchaseReceipt);
			// verifyItem receives GPBilling.productID, the id last stored by purchaseItem, not the
			// consumed purchase's own product id, which is only logged.
			GPBilling.verifyItem(GPBilling.productID);
		}

		@Override
		public void onErrorRemoteException() {
			GPLog.pushLog("ConsumeListener onError, 원스토어 서비스와 연결을 할 수 없습니다");
			GPUtil.showAlert("원스토어 서비스와 연결을 할 수 없습니다");
			GPLog.pushLog("[ConsumeListener] failed to purchase.(EBILLING_FAILED)");
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}
		@Override
		public void onErrorSecurityException() {
			GPLog.pushLog("ConsumeListener onError, 비정상 앱에서 결제가 요청되었습니다");
			GPUtil.showAlert("비정상 앱에서 결제가 요청되었습니다");
			GPLog.pushLog("[ConsumeListener] failed to purchase.(EBILLING_FAILED)");
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}
		@Override
		public void onErrorNeedUpdateException() {
			GPLog.pushLog("ConsumeListener onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			updateOrInstallOneStoreService();
			GPLog.pushLog("[ConsumeListener] failed to purchase.(EBILLING_FAILED)");
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}

		@Override
		public void onError( IapResult result) {
			GPLog.pushLog("ConsumeListener onError, " + result.toString());
			// Shows the library's description text to the user, then reports -1.
			GPUtil.showAlert(result.getDescription());
			GPLog.pushLog("[ConsumeListener] failed to purchase.(EBILLING_FAILED)");
			RALVATIX.getMainListener().didFinishedBilling(-1);
		}

	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Load Purchases
	private static PurchaseClient.QueryPurchaseListener mQueryPurchaseListener
	= new PurchaseClient.QueryPurchaseListener() {
		@Override
		public void onSuccess( List<PurchaseData> purchaseDataList, String productType) {
			GPLog.pushLog("queryPurchasesAsync onSuccess, "+purchaseDataList.toString());
			// The type is matched case-insensitively, and only IN_APP lists are handled.
			if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
				onLoadPurchaseInApp(purchaseDataList);
			} else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
			}
		}
		@Override
		public void onError( IapResult result) {
			GPLog.pushLog("queryPurchasesAsync onError, " + result.toString());
			// Query failures only log and alert; no didFinishedBilling call is made from this
			// listener.
			GPUtil.showAlert(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			GPLog.pushLog("queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			GPUtil.showAlert("원스토어 서비스와 연결을 할 수 없습니다");
		}
		@Override
		public void onErrorSecurityException() {
			GPLog.pushLog("queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			GPUtil.showAlert("비정상 앱에서 결제가 요청되었습니다");
		}
		@Override
		public void onErrorNeedUpdateException() {
			GPLog.pushLog("queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			updateOrInstallOneStoreService();
		}

	};

	private static void onLoadPurchaseInApp( List<PurchaseData> purchaseDataList) {
		GPLog.pushLog("onLoadPurchaseInApp() :: purchaseDataList - "+purchaseDataList.toString());
		// An empty list does nothing. A purchase whose signature fails is skipped and stays
		// unconsumed, while each verified one starts its own consumeAsync, so one list can lead to
		// several verifyItem calls.
		for (PurchaseData purchase: purchaseDataList) {
			boolean result = AppSecurity.verifyPurchase(purchase.getPurchaseData(), purchase.getSignature());
			if (result) {
				consumeItem(purchase);
			}
		}

	}
}
