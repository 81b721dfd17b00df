/*
 * Static billing state and dispatch shared by both store back ends. The public fields carry the
 * current product, the payment key and the store receipt between the store classes and the verify
 * call. purchaseItem and subscribeItem first ask the platform to open a purchase and start the
 * store flow only when the answer is code 0. Any other code, or a subscription request outside the
 * Google store, ends at once with didFinishedBilling(-1), and verifyItem reports 0 or -1 depending
 * on the platform's answer.
 */
package com.ralvatix.iap;

import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

/**
 * Billing front: hands each call to the store that RALVATIX.isGoogleStore() picks. A purchase starts
 * with /purchase/init and ends with /purchase/verify.
 */
public class GPBilling
{
	/**
	 * Process-wide values that each new purchase overwrites; for example, GPGoogleIAP sets
	 * productID when a flow starts and fills the receipt fields when it ends.
	 */
	public static String productID				= "";
	public static String paymentKey				= "";
	public static String purchaseToken			= "";
	public static String purchaseReceipt		= "";
	public static String purchaseTransactionID	= "";
	public static String productPrice			= "";
	public static String productCurrency		= "";
	
	public static void initIAP()
	{
		if(RALVATIX.isGoogleStore())
		{
			GPGoogleIAP.initIAP();
		}
		else
		{
			GPOnestoreIAP.initIAP();
		}
	}
	
	public static void finishIAP()
	{
		if(RALVATIX.isGoogleStore())
		{
			GPGoogleIAP.finishIAP();
		}
		else
		{
			GPOnestoreIAP.finishIAP();
		}
	}
	
	public static void purchaseItem(final String productID)
	{
		GPLog.pushLog("[GPBilling] purchaseItem : " + productID);
		
		GPPlatformAPI.initPurchase(productID, new RALVATIX.GPCommonCodeListener()
		{
			@Override
			public void didReceivedResponse(int code)
			{
				// Any non-zero code stops the purchase before the store UI opens, so the store is
				// never contacted.
				if(code != 0)
				{
					RALVATIX.getMainListener().didFinishedBilling(-1);
				}
				else if(RALVATIX.isGoogleStore())
				{
					GPGoogleIAP.purchaseItem(productID);
				}
				else
				{
					GPOnestoreIAP.purchaseItem(productID);
				}
			}
		});
	}
	
	public static void subscribeItem(final String productID)
	{
		GPLog.pushLog("[GPBilling] subscribeItem : " + productID);
		
		// 원스토어는 구독 상품을 지원하지 않는다.
		if(!RALVATIX.isGoogleStore())
		{
			RALVATIX.getMainListener().didFinishedBilling(-1);
			
			return;
		}
		
		GPPlatformAPI.initPurchase(productID, new RALVATIX.GPCommonCodeListener()
		{
			@Override
			public void didReceivedResponse(int code)
			{
				if(code != 0)
				{
					RALVATIX.getMainListener().didFinishedBilling(-1);
				}
				else
				{
					GPGoogleIAP.subscribeItem(productID);
				}
			}
		});
	}
	
	public static void getAllProducts(String country)
	{
		// No listener is passed, so this method gives its caller no completion signal of its own.
		GPPlatformAPI.getAllProducts(country, null);
	}
	
	public static void verifyItem(String productID)
	{
		// productID appears only in this log line; the platform call takes no product argument.
		GPLog.pushLog("[GPBilling] verifyItem : " + productID + " paymentKey : " + paymentKey);
		
		GPPlatformAPI.verifyItem(new RALVATIX.GPCommonListener()
		{
			@Override
			public void didSuccessed()
			{
				RALVATIX.getMainListener().didFinishedBilling(0);
			}
			
			@Override
			public void didFailed()
			{
				RALVATIX.getMainListener().didFinishedBilling(-1);
			}
		});
	}
}
