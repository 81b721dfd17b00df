/*
 * Wraps the platform server's account, consent, purchase, product and promotion endpoints as
 * static calls that turn shared SDK state into JSON requests and fold the replies back into that
 * state. A call reads the current GPUser and GPDevice, adds an x-user-token header from
 * user.accessTokenPlatform where the endpoint needs one, and fills a JSON body, mostly with only
 * the non-empty fields. It then hands the request to GPNetwork, and the reply arrives later in a
 * GPNetworkListener that reports to the caller's listener and often to RALVATIX.getMainListener().
 * Replies write into the shared GPUser, GPBilling.paymentKey, GPSupport's term URLs and the token
 * cache under "accesstoken" and "refreshtoken". login branches into checkLinked or linkAccount by
 * the RALVATIX link flags, and checkAgreements first runs checkValidAPI, which checks the access
 * token and falls back to one refresh.
 */
package com.ralvatix.interfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvatix.R;
import com.ralvatix.core.GPDevice;
import com.ralvatix.core.GPNetwork;
import com.ralvatix.core.GPUser;
import com.ralvatix.core.GPUtil;
import com.ralvatix.iap.GPBilling;
import com.ralvatix.layout.AccountInfoActivity;
import com.ralvatix.support.GPSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers for the platform web API. Each call builds its URL from
 * RALVATIX.getPlatformBaseUrl(), logs the request and the reply, and reports through callbacks. Most
 * calls return silently, with no callback, when RALVATIX.getUser() or RALVATIX.getDevice() is null.
 */
public class GPPlatformAPI {

	private static String TAG = "GPPlatformAPI";

	/**
	 * The single instance handed out by getInstance; every method here is static and the class has
	 * no instance fields, so the object holds no state of its own.
	 */
	private static GPPlatformAPI instance = null;

	/**
	 * Synchronized on the class so two threads that both find instance null cannot each create
	 * one; after the first call it always returns the same object.
	 */
	public static synchronized GPPlatformAPI getInstance() {
		if (instance == null)
			instance = new GPPlatformAPI();
		return instance;
	}

	/* Platform WEB API Implement */

	private static void clearCachePlatformInfo() {
	}

	private static String String(byte[] receiptData, String string) {
		return null;
	}

	/**
	 * Signs the current idp user in to the platform. When RALVATIX.isCheckLinked or
	 * RALVATIX.isLoginLink is set, it runs checkLinked or linkAccount instead and does not send
	 * /account/login. On code 0 the reply's userKey and tokens go into the shared GPUser and the
	 * token cache. The raw reply is passed to GPManager.excuteLoginEvent, and parse and network
	 * errors pass an empty string there instead.
	 */
	public static void login(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(), "/account/login");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		GPLog.pushLog("[checkLinkAccount] RALVATIX.isCheckLinked : "
				+ RALVATIX.isCheckLinked + " RALVATIX.isLoginLink : "
				+ RALVATIX.isLoginLink);
		// isCheckLinked wins when both flags are set, so only checkLinked runs. Neither branch
		// calls the caller's listener: the check result goes to didFinishedLoginForLink on the
		// main listener, and a failed link goes to RALVATIX.RestoreLogin().
		if (RALVATIX.isCheckLinked) {
			GPPlatformAPI.checkLinked(new RALVATIX.GPCommonListener() {
				@Override
				public void didSuccessed() {
					// isLinked is written before the main listener is told, so
					// didFinishedLoginForLink can read the result from the user.
					user.isLinked = true;
					RALVATIX.getMainListener().didFinishedLoginForLink();
				}

				@Override
				public void didFailed() {
					user.isLinked = false;
					RALVATIX.getMainListener().didFinishedLoginForLink();
				}
			});
			return;
		} else if (RALVATIX.isLoginLink) {
			GPLog.pushLog("[checkLinkAccount] GPPlatformAPI.linkAccount");
			// Success needs no handling here because linkAccount itself updates the user and calls
			// GPManager.excuteLoginEvent; only a failure is handled, by restoring the login
			// through RALVATIX.RestoreLogin().
			GPPlatformAPI.linkAccount(new RALVATIX.GPCommonListener() {
				@Override
				public void didSuccessed() {

				}

				@Override
				public void didFailed() {
					RALVATIX.RestoreLogin();
				}
			});
			return;
		}

		// With no stored token, headers stays null and the request still goes out without
		// x-user-token, so login can run before any token has been cached; most other calls here
		// fail before sending in that case.
		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else
			GPLog.pushLog("[login] accessToken is not valid.");

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			device.setDevice(RALVATIX.getContext());

			// gameID and isAgreedNightPush are set before the request, so they hold even if it
			// fails; on code 0 the reply's allowNight overwrites isAgreedNightPush.
			user.gameID = RALVATIX.getGameKey();
			user.isAgreedNightPush = GPSupport.isAgreedNightPush;

			// Every string read with length() here must be non-null. An empty value leaves its key
			// out of the body instead of sending "", so the server sees the key as absent.
			if (user.provider.length() > 0)
				jsonBody.put("idpKey", user.provider);
			if (user.uid.length() > 0)
				jsonBody.put("idpUserID", user.uid);
			if (user.email.length() > 0)
				jsonBody.put("idpEmail", user.email);
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			if (device.mobileID.length() > 0)
				jsonBody.put("deviceKey", device.mobileID);
			if (device.carrierName.length() > 0)
				jsonBody.put("carrier", device.carrierName);
			if (device.country.length() > 0)
				jsonBody.put("countryCode", device.country);

			// utc is sent unconditionally, with whatever GPUtil.getCurrnetGMTRegion() returns,
			// unlike the string fields around it.
			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0)
				jsonBody.put("language", device.locale);

			// market is "2" when isGoogleStore() is true and "3" otherwise, and os is always "2";
			// linkAccount and each /terms/agree call build these two fields the same way.
			if (RALVATIX.isGoogleStore())
				jsonBody.put("market", "2");
			else
				jsonBody.put("market", "3");

			if (device.mobileModel.length() > 0)
				jsonBody.put("model", device.mobileModel);

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0)
				jsonBody.put("osVersion", device.osVersion);
			if (user.pushToken.length() > 0)
				jsonBody.put("pushKey", user.pushToken);

			// sdkVersion is always sent; gameVersion is sent only when the app's version name is
			// non-empty.
			final String version = GPUtil.getVersionName(RALVATIX.getContext());
			jsonBody.put("sdkVersion", RALVATIX.getSdkVersion());
			if (version.length() > 0)
				jsonBody.put("gameVersion", version);
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null)
				listener.didFailed();
		}

		// The log names the header but never prints the token value.
		if (headers == null)
			GPLog.pushLog("[login] url : " + baseURL + " header : null body : "
					+ jsonBody.toString());
		else
			GPLog.pushLog("[login] url : " + baseURL + " header : "
					+ "x-user-token body : " + jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers,
				jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[login] response : " + response);

						JSONObject jsonObject;
						try {
							// Only a reply with code 0 changes the user. userKey, accessToken,
							// refreshToken, allowNotice and allowNight must then all be present,
							// because getString throws JSONException on a missing key, and that
							// path reports didFailed and passes "" to excuteLoginEvent.
							jsonObject = new JSONObject(responseString);
							if (jsonObject != null
									&& jsonObject.getInt("code") == 0) {

								user.platformUID = jsonObject
										.getString("userKey");
								user.accessTokenPlatform = jsonObject
										.getString("accessToken");
								user.refreshTokenPlatform = jsonObject
										.getString("refreshToken");

								// A flag counts as agreed unless its text is "0" or "false": "1"
								// or "true" gives true, "0" or "false" gives false, and any other
								// text, such as "", also gives true. allowNight below follows the
								// same rule.
								user.isAgreedPush = !jsonObject
										.getString("allowNotice").equals("0")
										&& !jsonObject.getString("allowNotice")
												.equals("false");
								user.isAgreedNightPush = !jsonObject
										.getString("allowNight").equals("0")
										&& !jsonObject.getString("allowNight")
												.equals("false");

								// isLinked is true exactly when the returned userKey is non-empty;
								// for example, userKey "" leaves isLinked false even though code
								// was 0.
								user.isLinked = user.platformUID.length() > 0 ? true
										: false;
								// Both tokens are persisted under "accesstoken" and
								// "refreshtoken", the same cache keys that getAccessToken rewrites
								// and logout empties.
								GPUtil.setCacheDataString("accesstoken", user.accessTokenPlatform);
								GPUtil.setCacheDataString("refreshtoken", user.refreshTokenPlatform);
								// cachedPlatformUID is filled only while it is empty, so it keeps
								// the first platformUID seen until something else clears it.
								if (user.cachedPlatformUID.length() <= 0)
									user.cachedPlatformUID = user.platformUID;

								// The flag is read when the reply arrives, not when the request
								// was sent. The snapshot from user.copy() is taken only after all
								// the reply fields above have been applied.
								if (!RALVATIX.isCheckLinked) {
									RALVATIX.userInfoBefore = user.copy();

									GPLog.pushLog("[login] User(Before) : "
											+ RALVATIX.userInfoBefore.toString());
								}

								// The caller hears of success before GPManager.excuteLoginEvent
								// runs with the reply.
								if (listener != null)
									listener.didSuccessed();

								GPLog.pushLog("[login] successed - platformUID "
										+ user.platformUID);
							}

							// Runs for every reply that parses, including one with a nonzero code,
							// and receives the raw response text; the failure paths below pass ""
							// instead.
							GPManager.excuteLoginEvent(responseString);
						} catch (JSONException e) {
							GPLog.pushLog("[login] exception : " + e);
							if (listener != null)
								listener.didFailed();

							GPManager.excuteLoginEvent("");

							e.printStackTrace();
						}
					}

					@Override
					public void didFailed(String errorString) {
						if (listener != null)
							listener.didFailed();

						GPManager.excuteLoginEvent("");

						GPLog.pushLog("[login] error : " + errorString);
					}
				});
	}

	/**
	 * Ends the platform session. With no stored token it fails at once without a request and tells
	 * both the caller and the main listener. On code 0 it clears the user's tokens and profile and
	 * stores empty tokens and platform type -1 in the cache. It then notifies the caller,
	 * refreshes AccountInfoActivity when it is showing, and calls didFinishedLogout last.
	 */
	public static void logout(final RALVATIX.GPCommonListener listener) {
		String baseURL = String
				.format("%s%s", RALVATIX.getPlatformBaseUrl(), "/account/logout");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[logout] accessToken is not valid.");

			RALVATIX.getMainListener().didFailedLogout();

			if (listener != null)
				listener.didFailed();
			return;
		}

		GPLog.pushLog("[logout] url : " + baseURL + " header : "
				+ "x-user-token");
		// Uses the body-less sendAsyncRequest, so the x-user-token header is the only thing that
		// identifies the session.
		GPNetwork.sendAsyncRequest(baseURL, headers,
				new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[logout] result : " + responseString
								+ " response : " + response);

						JSONObject jsonQueryResopnse;
						try {
							jsonQueryResopnse = new JSONObject(responseString);
							if (jsonQueryResopnse == null)
								return;

							// code is fetched as a string and parsed, so "0" reads as 0; any other
							// number fails both listeners and leaves the user and the cache
							// untouched.
							int responseCode = Integer
									.parseInt(jsonQueryResopnse.getString("code"));
							if (responseCode != 0) {

								if (listener != null)
									listener.didFailed();

								RALVATIX.getMainListener().didFailedLogout();

								return;
							}

							// The user is fetched again at reply time instead of reusing the one
							// captured when the request was built.
							final GPUser user = RALVATIX.getUser();
							if (user == null)
								return;

							// Memory is cleared before the cache, and the cache is then written
							// with the now-empty fields, so both hold "" afterwards.
							user.updateToken("");
							user.clearUserProfile();

							user.accessTokenPlatform = "";
							user.refreshTokenPlatform = "";
							GPUtil.setCacheDataString("accesstoken", user.accessTokenPlatform);
							GPUtil.setCacheDataString("refreshtoken", user.refreshTokenPlatform);

							// -1 is written both to RALVATIX and to the "platformtype" cache key,
							// so the two agree after logout.
							RALVATIX.setPlatformType(-1);
							GPUtil.setCacheDataInt("platformtype", -1);

							GPLog.pushLog("[logout] successed");

							if (listener != null)
								listener.didSuccessed();

							// updateControls is called only while
							// RALVATIX.isShowAccountInfoActivity is set, and before the main
							// listener hears didFinishedLogout.
							if (RALVATIX.isShowAccountInfoActivity)
								AccountInfoActivity
										.updateControls();

							RALVATIX.getMainListener().didFinishedLogout();
						} catch (JSONException e) {
							GPLog.pushLog("[logout] exception : " + e);

							e.printStackTrace();

							if (listener != null)
								listener.didFailed();

							RALVATIX.getMainListener().didFailedLogout();
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[logout] error : " + errorString);

						if (listener != null)
							listener.didFailed();

						RALVATIX.getMainListener().didFailedLogout();
					}
				});
	}

	/**
	 * Asks the server to verify the pending purchase. The body comes from GPBilling's static
	 * fields: paymentKey, which is the value initPurchase stores, and receiptData, taken from
	 * purchaseToken when isGoogleStore() is true and from purchaseReceipt otherwise. Code 0 copies
	 * the key into user.paymentKey; every other outcome, including a network error, sets
	 * user.paymentKey to "".
	 */
	public static void verifyItem(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/purchase/verify");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[verifyItem] accessToken is not valid.");

			if (listener != null)
				listener.didFailed();
			return;
		}

		final JSONObject jsonBody = new JSONObject();
		try {
			// Each GPBilling field must be non-null. An empty one is left out, so with no receipt
			// the body may carry only paymentKey, or be {}.
			if (GPBilling.paymentKey.length() > 0)
				jsonBody.put("paymentKey", GPBilling.paymentKey);
			if (RALVATIX.isGoogleStore()) {
				if (GPBilling.purchaseToken.length() > 0)
					jsonBody.put("receiptData", GPBilling.purchaseToken);
			} else {
				if (GPBilling.purchaseReceipt.length() > 0)
					jsonBody.put("receiptData", GPBilling.purchaseReceipt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GPLog.pushLog("[verifyItem] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers,
				jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[verifyItem] result : "
								+ responseString + " response : " + response);

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseString);
							if (jsonObject != null) {
								int responseCode = Integer
										.parseInt(jsonObject.getString("code"));
								if (responseCode == 0) {
									// GPBilling.paymentKey is read at reply time, so if
									// initPurchase replaced it in the meantime, the newer key is
									// the one recorded.
									user.paymentKey = GPBilling.paymentKey;

									if (listener != null)
										listener.didSuccessed();
								} else {
									user.paymentKey = "";

									if (listener != null)
										listener.didFailed();
								}
							}
						} catch (JSONException e) {
							GPLog.pushLog("[verifyItem] exception : " + e);

							e.printStackTrace();

							user.paymentKey = "";

							if (listener != null)
								listener.didFailed();
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[verifyItem] error : " + errorString);

						user.paymentKey = "";

						if (listener != null)
							listener.didFailed();
					}
				});
	}

	/**
	 * Reports a failed purchase to /purchase/logfail with the pending GPBilling.paymentKey and the
	 * given error code and message, each omitted when empty; both strings must be non-null. The
	 * caller gets didSuccessed only for code 0, and didFailed for any other code, a parse error, a
	 * network error or a missing token.
	 */
	public static void logIAP(final String iapErrorCode,
							  final String iapErrorMessage, final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/purchase/logfail");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[logIAP] accessToken is not valid.");

			if (listener != null)
				listener.didFailed();
			return;
		}

		final JSONObject jsonBody = new JSONObject();
		try {
			if (GPBilling.paymentKey.length() > 0)
				jsonBody.put("paymentKey", GPBilling.paymentKey);
			if (iapErrorCode.length() > 0)
				jsonBody.put("returnCode", iapErrorCode);
			if (iapErrorMessage.length() > 0)
				jsonBody.put("returnMessage", iapErrorMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GPLog.pushLog("[logIAP] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers,
				jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[logIAP] result : " + responseString
								+ " response : " + response);

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseString);
							if (jsonObject != null) {
								int responseCode = Integer
										.parseInt(jsonObject.getString("code"));
								if (responseCode == 0) {
									if (listener != null)
										listener.didSuccessed();
								} else {
									if (listener != null)
										listener.didFailed();
								}
							}
						} catch (JSONException e) {
							GPLog.pushLog("[logIAP] exception : " + e);

							e.printStackTrace();

							if (listener != null)
								listener.didFailed();
						}

					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[logIAP] error : " + errorString);

						if (listener != null)
							listener.didFailed();
					}
				});
	}

	/**
	 * Rebuilds the user's per-provider IDs and emails from the /account/link list, which must be a
	 * JSON array. Entries with an empty idpKey or idpUserID are skipped, and keys other than "3",
	 * "5" and "4" are only logged. Example: [{"idpKey":"4","idpUserID":"u1","idpUserEmail":null}]
	 * leaves googlePlayID "u1" and the other five fields "".
	 */
	public static void getAccountLinkStatus(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/account/link");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[getAccountStatus] accessToken is not valid.");

			if (listener != null)
				listener.didFailed();
			return;
		}

		GPLog.pushLog("[getAccountStatus] url : " + baseURL + " header : "
				+ "x-user-token");
		GPNetwork.sendAsyncRequest(baseURL, headers,
				new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[getAccountStatus] result : "
								+ responseString + " response : " + response);

						try {
							JSONArray array = new JSONArray(responseString);

							// The six fields are cleared only after the reply parses as an array.
							// A bad reply keeps the old values, while a valid one drops any
							// provider it no longer lists.
							user.facebookID = "";
							user.googlePlusID = "";
							user.googlePlayID = "";

							user.facebookEmail = "";
							user.googlePlusEmail = "";
							user.googlePlayEmail = "";

							// A later entry with the same idpKey overwrites the ID, but its email
							// replaces the stored one only when non-empty.
							for (int i = 0; i < array.length(); i++) {
								JSONObject arrayJSON = array.getJSONObject(i);

								String idpKey = arrayJSON.getString("idpKey");
								String idpUserID = arrayJSON
										.getString("idpUserID");

								String idpEmail = "";
								// isNull is true both for a missing key and for a JSON null, so
								// either leaves idpEmail "".
								if (!arrayJSON.isNull("idpUserEmail"))
									idpEmail = arrayJSON
											.getString("idpUserEmail");

								if (idpKey.length() > 0
										&& idpUserID.length() > 0) {
									if (idpKey.equals("3")) {
										user.facebookID = idpUserID;
										if (idpEmail.length() > 0)
											user.facebookEmail = idpEmail;
									} else if (idpKey.equals("5")) {
										user.googlePlusID = idpUserID;
										if (idpEmail.length() > 0)
											user.googlePlusEmail = idpEmail;
									} else if (idpKey.equals("4")) {
										user.googlePlayID = idpUserID;
										if (idpEmail.length() > 0)
											user.googlePlayEmail = idpEmail;
									}

									GPLog.pushLog("[getAccountStatus] idp : "
											+ idpKey + " userID : " + idpUserID
											+ " email : " + idpEmail);
								}
							}

							// The main listener is notified before the caller, and only when every
							// entry parsed; a malformed entry throws and skips both success calls.
							RALVATIX.getMainListener()
									.didFinishedGetAccountLinkStatus();

							if (listener != null)
								listener.didSuccessed();
						} catch (JSONException e) {
							GPLog.pushLog("[GetAccountLinkStatus] exception : "
									+ e);

							e.printStackTrace();

							if (listener != null)
								listener.didFailed();
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[GetAccountLinkStatus] error : "
								+ errorString);

						if (listener != null)
							listener.didFailed();
					}
				});
	}

	/**
	 * Fetches promotion data for pCode and passes the raw reply text, unparsed, to the listener
	 * together with pCode. No x-user-token header is sent; the user is identified by pUserKey,
	 * pLinkToken and pIDP in the body. A network failure reports ("", ""), so pCode is not echoed
	 * back on failure.
	 */
	public static void requestBanner(final String pCode,
			final RALVATIX.GPCommonResopnseMessageListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/Promotion/Info.aspx?");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("pGameIdx", RALVATIX.getGameKey());
			if (user.platformUID.length() > 0)
				jsonBody.put("pUserKey", user.platformUID);
			if (user.gameToken.length() > 0)
				jsonBody.put("pLinkToken", user.gameToken);
			if (user.provider.length() > 0)
				jsonBody.put("pIDP", user.provider);

			// pCode is added with no emptiness check, unlike the fields above.
			jsonBody.put("pCode", pCode);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("", "");
		}

		GPLog.pushLog("[requestBanner] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response, String responseString) {
				GPLog.pushLog("[requestBanner] result : " + responseString + " response : " + response);

				if (listener != null)
					listener.didReceivedResponse(responseString, pCode);
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[requestBanner] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("", "");
			}
		});
	}

	/**
	 * Reports a user action on promotion pPMIdx at stage pStage and hands the raw reply to the
	 * listener, or "" on network failure. A null or empty pPMIdx returns before any request or
	 * callback.
	 */
	public static void sendBannerAction(final int pStage, final String pPMIdx,
			final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/Promotion/Action.aspx?");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		if (pPMIdx == null || pPMIdx.length() <= 0)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("pGameIdx", RALVATIX.getGameKey());
			if (user.platformUID.length() > 0)
				jsonBody.put("pUserKey", user.platformUID);
			if (user.gameToken.length() > 0)
				jsonBody.put("pLinkToken", user.gameToken);
			if (user.provider.length() > 0)
				jsonBody.put("pIDP", user.provider);
			if (pPMIdx.length() > 0)
				jsonBody.put("pPMIdx", pPMIdx);

			// pStage is stored as a JSON number, while the other fields are strings.
			jsonBody.put("pStage", pStage);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[sendBannerAction] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
					String responseString) {
				GPLog.pushLog("[sendBannerAction] result : " + responseString + " response : " + response);

				if (listener != null)
					listener.didReceivedResponse(responseString);
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[sendBannerAction] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");
			}
		});
	}

	/**
	 * Records the terms agreement with allowNotice always true and allowNight from isNightPush,
	 * plus the same device fields as login. Only isAgreedNightPush is updated locally;
	 * isAgreedPush keeps its value even though true is sent.
	 */
	public static void agreeTerms(final boolean isNightPush,
								  final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/terms/agree");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("allowNight", isNightPush);
			jsonBody.put("allowNotice", true);
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			if (device.mobileID.length() > 0)
				jsonBody.put("deviceKey", device.mobileID);
			if (device.carrierName.length() > 0)
				jsonBody.put("carrier", device.carrierName);
			if (device.country.length() > 0)
				jsonBody.put("countryCode", device.country);

			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0)
				jsonBody.put("language", device.locale);
			if (RALVATIX.isGoogleStore())
				jsonBody.put("market", "2");
			else
				jsonBody.put("market", "3");
			if (device.mobileModel.length() > 0)
				jsonBody.put("model", device.mobileModel);

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0)
				jsonBody.put("osVersion", device.osVersion);
			if (user.pushToken.length() > 0)
				jsonBody.put("pushKey", user.pushToken);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[agreeTerms] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[agreeTerms] result : " + responseString
						+ " response : " + response);

				// The reply content is not inspected: any completed request records isNightPush,
				// and only a network failure leaves the user unchanged and reports "".
				user.isAgreedNightPush = isNightPush;

				if (listener != null)
					listener.didReceivedResponse(responseString);
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[agreeTerms] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");
			}
		});
	}

	/**
	 * Tells the server that push pPushIdx was opened. It reads no user, device or token; a null or
	 * empty pPushIdx still sends the request, with the body {}.
	 */
	public static void openPushNotification(String pPushIdx,
									 final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/data/push/openPush.aspx?");

		final JSONObject jsonBody = new JSONObject();
		try {

			if (pPushIdx != null && pPushIdx.length() > 0) {
				jsonBody.put("pPushIdx", pPushIdx);
			}
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[openPushNotification] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(),
				new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[openPushNotification] result : "
								+ responseString + " response : " + response);

						if (listener != null)
							listener.didReceivedResponse(responseString);
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[openPushNotification] error : "
								+ errorString);

						if (listener != null)
							listener.didReceivedResponse("");
					}
				});
	}

	/**
	 * Sends only the allowNotice consent, leaving allowNight out of the body, to the same
	 * /terms/agree path that agreeTerms uses. A completed reply sets user.isAgreedPush to isAgree.
	 * Success and network failure both end with didFinishedAgreedPush on the main listener, after
	 * the caller's listener has run.
	 */
	public static void agreePushNotification(final boolean isAgree,
			final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/terms/agree");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("allowNotice", isAgree);
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			if (device.mobileID.length() > 0)
				jsonBody.put("deviceKey", device.mobileID);
			if (device.carrierName.length() > 0)
				jsonBody.put("carrier", device.carrierName);
			if (device.country.length() > 0)
				jsonBody.put("countryCode", device.country);

			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0)
				jsonBody.put("language", device.locale);
			if (RALVATIX.isGoogleStore())
				jsonBody.put("market", "2");
			else
				jsonBody.put("market", "3");
			if (device.mobileModel.length() > 0)
				jsonBody.put("model", device.mobileModel);

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0)
				jsonBody.put("osVersion", device.osVersion);
			if (user.pushToken.length() > 0)
				jsonBody.put("pushKey", user.pushToken);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[agreePushNotification] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[agreePushNotification] result : "
						+ responseString + " response : " + response);

				user.isAgreedPush = isAgree;

				if (listener != null)
					listener.didReceivedResponse(responseString);

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[agreePushNotification] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}
		});
	}

	/**
	 * Mirrors agreePushNotification for the night flag: only allowNight is sent, and a completed
	 * reply sets user.isAgreedNightPush.
	 */
	public static void agreeNightPushNotification(final boolean isAgree,
			final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/terms/agree");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("allowNight", isAgree);
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			if (device.mobileID.length() > 0)
				jsonBody.put("deviceKey", device.mobileID);
			if (device.carrierName.length() > 0)
				jsonBody.put("carrier", device.carrierName);
			if (device.country.length() > 0)
				jsonBody.put("countryCode", device.country);

			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0)
				jsonBody.put("language", device.locale);
			if (RALVATIX.isGoogleStore())
				jsonBody.put("market", "2");
			else
				jsonBody.put("market", "3");
			if (device.mobileModel.length() > 0)
				jsonBody.put("model", device.mobileModel);

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0)
				jsonBody.put("osVersion", device.osVersion);
			if (user.pushToken.length() > 0)
				jsonBody.put("pushKey", user.pushToken);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[agreeNightPushNotification] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[agreeNightPushNotification] result : "
						+ responseString + " response : " + response);

				user.isAgreedNightPush = isAgree;

				if (listener != null)
					listener.didReceivedResponse(responseString);

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[agreeNightPushNotification] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}
		});
	}

	/**
	 * Sends the user's current isAgreedPush and isAgreedNightPush as they stand, so the server
	 * receives whatever login, checkAgreements or the agree calls last stored; unlike those calls,
	 * this one does not modify the user afterwards.
	 */
	public static void agreeAllPushNotification(final RALVATIX.GPCommonResopnseListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/terms/agree");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("allowNotice", user.isAgreedPush);
			jsonBody.put("allowNight", user.isAgreedNightPush);
			if (RALVATIX.getGameKey().length() > 0)
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			if (device.mobileID.length() > 0)
				jsonBody.put("deviceKey", device.mobileID);
			if (device.carrierName.length() > 0)
				jsonBody.put("carrier", device.carrierName);
			if (device.country.length() > 0)
				jsonBody.put("countryCode", device.country);

			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0)
				jsonBody.put("language", device.locale);
			if (RALVATIX.isGoogleStore())
				jsonBody.put("market", "2");
			else
				jsonBody.put("market", "3");
			if (device.mobileModel.length() > 0)
				jsonBody.put("model", device.mobileModel);

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0)
				jsonBody.put("osVersion", device.osVersion);
			if (user.pushToken.length() > 0)
				jsonBody.put("pushKey", user.pushToken);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[agreeAllPushNotification] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[agreeAllPushNotification] result : "
						+ responseString + " response : " + response);

				if (listener != null)
					listener.didReceivedResponse(responseString);

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[agreeAllPushNotification] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");

				RALVATIX.getMainListener().didFinishedAgreedPush();
			}
		});
	}

	/**
	 * Asks a permission service whether this build may run on this device, keyed by buildId and
	 * GPUtil.getDeviceUUID(). A nonzero code shows the server's message in a dialog whose confirm
	 * button and cancel both end the process; code 0 does nothing more. A null or empty buildId
	 * returns with no request and no callback.
	 */
	public static void checkAppPermission(final String buildId,
			final RALVATIX.GPCommonResopnseListener listener) {

		if (buildId == null || buildId.length() <= 0)
			return;

		// This uses a fixed host rather than RALVATIX.getPlatformBaseUrl(), and it sends no
		// x-user-token header, so it works before login.
		String baseURL = String.format("%s",
				"https://apps.example/api/appPermission.aspx");

		final JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("build_id", buildId);
			jsonBody.put("device_token", GPUtil.getDeviceUUID(RALVATIX.getContext()));
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse("");
		}

		GPLog.pushLog("[checkAppPermission] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
					String responseString) {
				GPLog.pushLog("[checkAppPermission] result : " + responseString
						+ " response : " + response);

				JSONObject jsonQueryResopnse = null;
				try {
					// The caller receives the raw response once, before it is parsed.
					if (listener != null)
						listener.didReceivedResponse(responseString);

					// If the text is not JSON, the exception is only logged; the listener already
					// has the raw text, and no dialog appears.
					jsonQueryResopnse = new JSONObject(responseString);
					if (jsonQueryResopnse == null)
						return;

					// Code 0 returns quietly; any other code requires a message key and leads to
					// the blocking dialog.
					int responseCode = Integer.parseInt(jsonQueryResopnse.getString("code"));
					if (responseCode == 0) {
						return;
					}

					String message = jsonQueryResopnse.getString("message");
					// No dialog can be built without a Context, so a nonzero code then has no
					// visible effect and the app keeps running.
					final Context context = RALVATIX.getContext();
					if (context == null)
						return;

					AlertDialog.Builder alert = new AlertDialog.Builder(
							context);

					TextView tv = new TextView(context);
					// The view reserves one line more than GPUtil.getLines(message) reports; for
					// example, a count of 2 gives 3 lines.
					tv.setLines(GPUtil.getLines(message) + 1);
					tv.setText(message);
					tv.setGravity(Gravity.CENTER);

					alert.setView(tv);

					// Confirm and cancel, such as the back key, both call System.exit(0), so the
					// dialog cannot be closed while the app keeps running.
					alert.setPositiveButton(R.string.string_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							});

					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.exit(0);
						}
					});

					alert.show();
				} catch (JSONException e) {
					GPLog.pushLog("[logIAP] exception : " + e);

					e.printStackTrace();
				}
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[checkAppPermission] error : " + errorString);

				if (listener != null)
					listener.didReceivedResponse("");
			}
		});
	}

	/**
	 * Succeeds if the stored access token passes /auth/check; otherwise it tries one refresh
	 * through getAccessToken and succeeds if that works. Only when both fail does the listener
	 * hear didFailed. Example: a rejected access token with a valid refresh token fails the check,
	 * the refresh stores new tokens, and the listener gets didSuccessed.
	 */
	private static void checkValidAPI(final RALVATIX.GPCommonListener listener) {
		GPPlatformAPI.checkAccessToken(new RALVATIX.GPCommonListener() {
			@Override
			public void didSuccessed() {
				if (listener != null)
					listener.didSuccessed();
			}

			@Override
			public void didFailed() {
				GPPlatformAPI.getAccessToken(new RALVATIX.GPCommonListener() {
					@Override
					public void didSuccessed() {
						if (listener != null)
							listener.didSuccessed();
					}

					@Override
					public void didFailed() {
						GPLog.pushLog("[checkValidAPI] It's not valid api.");

						if (listener != null)
							listener.didFailed();
					}
				});
			}
		});
	}

	/**
	 * Posts the stored access token, and gameKey when non-empty, in the body to /auth/check rather
	 * than in an x-user-token header. Code 0 reports success; any other code, a parse error or a
	 * network error reports failure. No user state changes here.
	 */
	private static void checkAccessToken(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/auth/check");

		final JSONObject jsonBody = new JSONObject();
		try {
			GPUser user = RALVATIX.getUser();
			if (user == null)
				return;

			String accessToken = user.accessTokenPlatform;
			if (accessToken != null && accessToken.length() > 0) {
				jsonBody.put("accessToken", accessToken);
				if (RALVATIX.getGameKey().length() > 0)
					jsonBody.put("gameKey", RALVATIX.getGameKey());
			} else {
				GPLog.pushLog("[checkAccessToken] accessToken is null.");

				if (listener != null)
					listener.didFailed();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didFailed();
		}

		GPLog.pushLog("[checkAccessToken] url : " + baseURL);
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {

			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[checkAccessToken] result : " + responseString
						+ " response : " + response);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					if (jsonObject != null) {
						int responseCode = jsonObject.getInt("code");
						if (responseCode == 0) {
							if (listener != null)
								listener.didSuccessed();
						} else {
							if (listener != null)
								listener.didFailed();
						}
					}
				} catch (JSONException e) {
					GPLog.pushLog("[checkAccessToken] exception : " + e);

					if (listener != null)
						listener.didFailed();

					e.printStackTrace();
				}

			}

			@Override
			public void didFailed(String errorString) {
				if (listener != null)
					listener.didFailed();

				GPLog.pushLog("[checkAccessToken] error : " + errorString);
			}
		});
	}

	/**
	 * Trades the stored refresh token for a new pair at /auth/refresh. On code 0 both tokens are
	 * replaced in memory and in the cache, so the refresh token itself rotates and the old one is
	 * no longer stored. A missing refresh token fails before any request.
	 */
	private static void getAccessToken(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/auth/refresh");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final JSONObject jsonBody = new JSONObject();
		try {
			String refreshToken = user.refreshTokenPlatform;
			if (refreshToken != null && refreshToken.length() > 0) {
				jsonBody.put("refreshToken", refreshToken);
				if (RALVATIX.getGameKey().length() > 0)
					jsonBody.put("gameKey", RALVATIX.getGameKey());
			} else {
				GPLog.pushLog("[getAccessToken] refreshToken is null.");

				if (listener != null)
					listener.didFailed();

				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null)
				listener.didFailed();
		}

		GPLog.pushLog("[getAccessToken] url : " + baseURL);
		GPNetwork.sendAsyncRequestJSON(baseURL, "POST", jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[getAccessToken] response : " + response);

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseString);
							if (jsonObject != null) {
								int responseCode = jsonObject.getInt("code");
								if (responseCode == 0) {
									// Both keys must be in the reply; a missing one throws and
									// reports failure through the catch below.
									user.accessTokenPlatform = jsonObject
											.getString("accessToken");
									user.refreshTokenPlatform = jsonObject
											.getString("refreshToken");

									GPUtil.setCacheDataString("accesstoken",
											user.accessTokenPlatform);
									GPUtil.setCacheDataString("refreshtoken",
											user.refreshTokenPlatform);

									if (listener != null)
										listener.didSuccessed();
								} else {
									if (listener != null)
										listener.didFailed();
								}
							}
						} catch (JSONException e) {
							GPLog.pushLog("[getAccessToken] exception : " + e);

							if (listener != null)
								listener.didFailed();

							e.printStackTrace();
						}
					}

					@Override
					public void didFailed(String errorString) {
						if (listener != null)
							listener.didFailed();

						GPLog.pushLog("[getAccessToken] error : " + errorString);
					}
				});
	}

	/**
	 * Makes sure the access token is usable, refreshing it if needed, and then reads the stored
	 * consent flags from /terms/agree. It uses the body-less sendAsyncRequest, unlike the agree
	 * calls, which post a JSON body to the same path. On code 0 the reply's allowNotice and
	 * allowNight become the user's isAgreedPush and isAgreedNightPush.
	 */
	public static void checkAgreements(final RALVATIX.GPCommonListener listener) {

		GPPlatformAPI.checkValidAPI(new RALVATIX.GPCommonListener() {
			@Override
			public void didSuccessed() {
				final String baseURL = String.format("%s%s",
						RALVATIX.getPlatformBaseUrl(), "/terms/agree");

				List<NameValuePair> headers = null;
				// The header is built inside the success callback so that it carries the token as
				// it stands after checkValidAPI, which may have just refreshed it.
				final GPUser user = RALVATIX.getUser();
				if (user == null)
					return;

				final String accessToken = user.accessTokenPlatform;
				if (accessToken != null && accessToken.length() > 0) {
					headers = new ArrayList<NameValuePair>();
					headers.add(new BasicNameValuePair("x-user-token",
							accessToken));
				} else {
					GPLog.pushLog("[checkAgreements] accessToken is not valid.");

					if (listener != null)
						listener.didFailed();

					return;
				}

				GPLog.pushLog("[checkAgreements] url : " + baseURL
						+ " header : x-user-token");
				GPNetwork.sendAsyncRequest(baseURL, headers, new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[checkAgreements] result : " + responseString + " response : " + response);

						JSONObject jsonQueryResopnse = null;
						try {
							jsonQueryResopnse = new JSONObject(responseString);
							if (jsonQueryResopnse == null)
								return;

							int responseCode = jsonQueryResopnse.getInt("code");
							// A nonzero code fails.
							if (responseCode != 0) {
								if (listener != null)
									listener.didFailed();
								return;
							}

							final GPUser user = RALVATIX.getUser();
							if (user == null)
								return;

							// Same rule as in login: any text other than "0" or "false" counts as
							// agreed, so "1" gives true and "0" gives false.
							user.isAgreedPush = !jsonQueryResopnse.getString("allowNotice").equals("0")
									&& !jsonQueryResopnse.getString("allowNotice").equals("false");
							user.isAgreedNightPush = !jsonQueryResopnse.getString("allowNight").equals("0")
									&& !jsonQueryResopnse.getString("allowNight").equals("false");
							if (listener != null)
								listener.didSuccessed();
						} catch (JSONException e) {
							GPLog.pushLog("[checkAgreements] exception : " + e);

							if (listener != null)
								listener.didFailed();

							e.printStackTrace();
						}
					}

					@Override
					public void didFailed(String errorString) {
						if (listener != null)
							listener.didFailed();

						GPLog.pushLog("[checkAgreements] error : " + errorString);
					}
				});
			}

			// When neither the check nor the refresh succeeds, /terms/agree is never called.
			@Override
			public void didFailed() {
				if (listener != null)
					listener.didFailed();
			}
		});
	}

	/**
	 * Looks up one provider, chosen by platformType, in the /account/link list and stores only
	 * that provider's ID and email. Other provider fields keep their old values, unlike
	 * getAccountLinkStatus, which clears all six first. No matching entry, including an empty
	 * array, ends in didFailed.
	 */
	private static void checkLinkAccount(final int platformType,
			final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/account/link");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[checkLinkAccount] accessToken is not valid.");

			if (listener != null)
				listener.didFailed();
			return;
		}

		GPLog.pushLog("[checkLinkAccount] url : " + baseURL + " header : "
				+ "x-user-token");
		GPNetwork.sendAsyncRequest(baseURL, headers,
				new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[checkLinkAccount] result : "
								+ responseString + " response : " + response);

						try {
							JSONArray array = new JSONArray(responseString);

							for (int i = 0; i < array.length(); i++) {
								JSONObject arrayJSON = array.getJSONObject(i);

								String idpKey = arrayJSON.getString("idpKey");
								String idpUserID = arrayJSON
										.getString("idpUserID");

								String idpEmail = "";
								if (!arrayJSON.isNull("idpUserEmail"))
									idpEmail = arrayJSON
											.getString("idpUserEmail");

								if (idpKey.length() > 0
										&& idpUserID.length() > 0) {
									GPLog.pushLog("[checkLinkAccount] idp : "
											+ idpKey + " userID : " + idpUserID
											+ " email : " + idpEmail);

									// platformType picks the one provider to look for: 0 matches "3", 1
									// matches "5", 1001 matches "4". The first matching entry
									// stores its ID and ends the scan with success.
									if (platformType == 0 && idpKey.equals("3")) {
										user.facebookID = idpUserID;
										if (idpEmail.length() > 0)
											user.facebookEmail = idpEmail;

										if (listener != null)
											listener.didSuccessed();
										return;
									} else if (platformType == 1
											&& idpKey.equals("5")) {
										user.googlePlusID = idpUserID;
										if (idpEmail.length() > 0)
											user.googlePlusEmail = idpEmail;

										if (listener != null)
											listener.didSuccessed();
										return;
									} else if (platformType == 1001
											&& idpKey.equals("4")) {
										user.googlePlayID = idpUserID;
										if (idpEmail.length() > 0)
											user.googlePlayEmail = idpEmail;

										if (listener != null)
											listener.didSuccessed();
										return;
									}
								}
							}

							if (listener != null)
								listener.didFailed();
						} catch (JSONException e) {
							GPLog.pushLog("[checkLinkAccount] exception : " + e);

							e.printStackTrace();

							if (listener != null)
								listener.didFailed();
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[checkLinkAccount] error : "
								+ errorString);

						if (listener != null)
							listener.didFailed();
					}
				});

	}

	/**
	 * Asks whether the current idp identity, user.provider and user.uid, already belongs to a
	 * platform account; login calls this when RALVATIX.isCheckLinked is set. Unlike login, a
	 * missing token fails here before any request, and the listener sees didFailed.
	 */
	private static void checkLinked(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/account/checklink");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[checkLinked] accessToken is not valid.");
			if (listener != null)
				listener.didFailed();

			return;
		}

		final JSONObject jsonBody = new JSONObject();
		try {
			if (user.provider.length() > 0) {
				jsonBody.put("idpKey", user.provider);
			}
			if (user.uid.length() > 0) {
				jsonBody.put("idpUserID", user.uid);
			}
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didFailed();
		}

		GPLog.pushLog("[checkLinked] url : " + baseURL + " header : "
				+ "x-user-token body : " + jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers,
				jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[checkLinked] result : "
								+ responseString + " response : " + response);

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseString);
							if (jsonObject != null
									&& jsonObject.getInt("code") == 0) {
								String uid = jsonObject.getString("userKey");

								// Success requires code 0 and a non-empty userKey, which becomes
								// platformUID. A nonzero code fails.
								if (uid != null && uid.length() > 0) {
									user.platformUID = uid;

									if (listener != null)
										listener.didSuccessed();
								} else {
									if (listener != null)
										listener.didFailed();
								}
							} else if (listener != null)
								listener.didFailed();
						} catch (JSONException e) {
							GPLog.pushLog("[checkLinked] exception : " + e);

							if (listener != null)
								listener.didFailed();

							e.printStackTrace();
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[checkLinked] error : " + errorString);

						if (listener != null)
							listener.didFailed();
					}
				});
	}

	/**
	 * Links the current idp identity to the platform account that owns the stored access token,
	 * sending the same device and consent fields as login. Code 0 with a non-empty userKey sets
	 * platformUID and both push flags from the reply. GPManager.excuteLoginEvent then gets the raw
	 * reply, also for a nonzero code, while an empty userKey, a parse error or a network error
	 * passes "" instead.
	 */
	private static void linkAccount(final RALVATIX.GPCommonListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/account/link");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[linkAccount] accessToken is not valid.");

			if (listener != null)
				listener.didFailed();
			return;
		}

		final JSONObject jsonBody = new JSONObject();
		try {
			// Called before any device field is read, as in login.
			device.setDevice(RALVATIX.getContext());

			if (user.provider.length() > 0) {
				jsonBody.put("idpKey", user.provider);
			}
			if (user.uid.length() > 0) {
				jsonBody.put("idpUserID", user.uid);
			}
			if (user.email.length() > 0) {
				jsonBody.put("idpEmail", user.email);
			}
			if (RALVATIX.getGameKey().length() > 0) {
				jsonBody.put("gameKey", RALVATIX.getGameKey());
			}
			if (device.mobileID.length() > 0) {
				jsonBody.put("deviceKey", device.mobileID);
			}
			if (device.carrierName.length() > 0) {
				jsonBody.put("carrier", device.carrierName);
			}
			if (device.country.length() > 0) {
				jsonBody.put("countryCode", device.country);
			}

			jsonBody.put("utc", GPUtil.getCurrnetGMTRegion());

			if (device.locale.length() > 0) {
				jsonBody.put("language", device.locale);
			}
			if (RALVATIX.isGoogleStore()) {
				jsonBody.put("market", "2");
			} else {
				jsonBody.put("market", "3");
			}
			if (device.mobileModel.length() > 0) {
				jsonBody.put("model", device.mobileModel);
			}

			jsonBody.put("os", "2");

			if (device.osVersion.length() > 0) {
				jsonBody.put("osVersion", device.osVersion);
			}
			if (user.pushToken.length() > 0) {
				jsonBody.put("pushKey", user.pushToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didFailed();
		}

		GPLog.pushLog("[linkAccount] url : " + baseURL + " body : " + jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers, jsonBody.toString(), new GPNetwork.GPNetworkListener() {

			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[linkAccount] result : " + responseString
						+ " response : " + response);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					if (jsonObject != null) {
						int responseCode = jsonObject.getInt("code");
						if (responseCode == 0) {
							// An empty userKey under code 0 counts as a failure and returns before
							// the raw reply is passed on, so excuteLoginEvent sees "" once.
							String uid = jsonObject.getString("userKey");

							if (uid != null && uid.length() > 0) {
								user.platformUID = uid;

								user.isAgreedPush = !jsonObject
										.getString("allowNotice").equals("0")
										&& !jsonObject.getString("allowNotice")
												.equals("false");
								user.isAgreedNightPush = !jsonObject
										.getString("allowNight").equals("0")
										&& !jsonObject.getString("allowNight")
												.equals("false");

								if (listener != null)
									listener.didSuccessed();
							} else {
								if (listener != null)
									listener.didFailed();

								GPManager.excuteLoginEvent("");
								return;
							}
						} else {
							if (listener != null)
								listener.didFailed();
						}

						GPManager.excuteLoginEvent(responseString);
					}
				} catch (JSONException e) {
					GPLog.pushLog("[linkAccount] exception : " + e);

					if (listener != null)
						listener.didFailed();

					GPManager.excuteLoginEvent("");

					e.printStackTrace();
				}
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[linkAccount] error : " + errorString);

				if (listener != null)
					listener.didFailed();

				GPManager.excuteLoginEvent("");
			}
		});
	}

	/**
	 * Loads the terms URLs for this game and the device locale without any token header. Entries
	 * with agreeType "001" set GPSupport.termUrl1 and "003" set termUrl2; other types are only
	 * logged, and a later duplicate overwrites an earlier one. Success is reported whenever the
	 * array parses, even if no URL matched.
	 */
	public static void getTermsUrls(final RALVATIX.GPCommonListener listener) {

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		// Called before device.locale is read into the URL below.
		device.setDevice(RALVATIX.getContext());
		// The game key and locale go into the query string as they are; for example, game key "g1"
		// and locale "en" give the base URL plus "/terms/url?gamekey=g1&language=en".
		String baseURL = String.format("%s%s?gamekey=%s&language=%s",
				RALVATIX.getPlatformBaseUrl(), "/terms/url", RALVATIX.getGameKey(),
				device.locale);

		GPLog.pushLog("[getTermsUrls] url : " + baseURL);
		GPNetwork.sendAsyncRequest(baseURL, null, new GPNetwork.GPNetworkListener() {
			@Override
			public void didFinished(HttpResponse response,
									String responseString) {
				GPLog.pushLog("[getTermsUrls] result : " + responseString
						+ " response : " + response);

				try {
					JSONArray array = new JSONArray(responseString);

					for (int i = 0; i < array.length(); i++) {
						JSONObject arrayJSON = array.getJSONObject(i);

						String agreeType = arrayJSON.getString("agreeType");
						String termUrl = arrayJSON.getString("url");

						if (agreeType.length() > 0 && termUrl.length() > 0) {
							if (agreeType.equals("001"))
								GPSupport.termUrl1 = termUrl;
							else if (agreeType.equals("003"))
								GPSupport.termUrl2 = termUrl;

							GPLog.pushLog("[getTermsUrls] agreeType : "
									+ agreeType + " url : " + termUrl);
						}
					}

					if (listener != null)
						listener.didSuccessed();
				} catch (JSONException e) {
					GPLog.pushLog("[getTermsUrls] exception : " + e);

					e.printStackTrace();

					if (listener != null)
						listener.didFailed();
				}
			}

			@Override
			public void didFailed(String errorString) {
				GPLog.pushLog("[getTermsUrls] error : " + errorString);

				if (listener != null)
					listener.didFailed();
			}
		});
	}

	/**
	 * Opens a purchase for productId and stores the returned paymentKey in GPBilling.paymentKey,
	 * where verifyItem and logIAP read it. The listener gets an int: -1 for a missing token, a
	 * parse error, a network error or an empty paymentKey, and otherwise the server's code, so 0
	 * means the key was stored. Example: {"code":0,"paymentKey":"k"} stores "k" and reports 0;
	 * {"code":5} reports 5 and leaves the old key in place.
	 */
	public static void initPurchase(final String productId,
			final RALVATIX.GPCommonCodeListener listener) {
		String baseURL = String.format("%s%s", RALVATIX.getPlatformBaseUrl(),
				"/purchase/init");

		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		final GPDevice device = RALVATIX.getDevice();
		if (device == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[initPurchase] accessToken is not valid.");

			if (listener != null)
				listener.didReceivedResponse(-1);
			return;
		}

		final JSONObject jsonBody = new JSONObject();
		try {
			// productId must be non-null; an empty one sends a body without marketProductKey.
			if (productId.length() > 0)
				jsonBody.put("marketProductKey", productId);
		} catch (JSONException e) {
			e.printStackTrace();

			if (listener != null)
				listener.didReceivedResponse(-1);
		}

		GPLog.pushLog("[initPurchase] url : " + baseURL + " body : "
				+ jsonBody.toString());
		GPNetwork.sendAsyncRequestJSON(baseURL, headers,
				jsonBody.toString(), new GPNetwork.GPNetworkListener() {

					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[initPurchase] result : "
								+ responseString + " response : " + response);

						JSONObject jsonQueryResopnse = null;
						try {
							jsonQueryResopnse = new JSONObject(responseString);
							if (jsonQueryResopnse == null)
								return;

							int responseCode = jsonQueryResopnse
									.getInt("code");
							if (responseCode != 0) {
								if (listener != null)
									listener.didReceivedResponse(jsonQueryResopnse.getInt("code"));

								return;
							}

							// A reply with code 0 but no paymentKey throws here and reports -1.
							String paymentKey = jsonQueryResopnse.getString("paymentKey");

							if (paymentKey == null || paymentKey.length() <= 0) {
								if (listener != null)
									listener.didReceivedResponse(-1);
								return;
							}

							GPBilling.paymentKey = paymentKey;

							if (listener != null)
								listener.didReceivedResponse(jsonQueryResopnse.getInt("code"));
						} catch (JSONException e) {
							GPLog.pushLog("[initPurchase] exception : " + e);

							if (listener != null)
								listener.didReceivedResponse(-1);

							e.printStackTrace();
						}

					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[initPurchase] error : " + errorString);

						if (listener != null)
							listener.didReceivedResponse(-1);
					}
				});
	}

	/**
	 * Fetches the product list for countryCode and delivers it as JSON array text to both the
	 * caller and the main listener's didFinishedGetAllProducts. Every other outcome, including a
	 * missing token, delivers "{}" to both instead, so receivers always get text that parses as
	 * JSON but must tell an object from an array.
	 */
	public static void getAllProducts(final String countryCode,
			final RALVATIX.GPCommonResopnseListener listener) {
		final GPUser user = RALVATIX.getUser();
		if (user == null)
			return;

		List<NameValuePair> headers = null;
		final String accessToken = user.accessTokenPlatform;
		if (accessToken != null && accessToken.length() > 0) {
			headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("x-user-token", accessToken));
		} else {
			GPLog.pushLog("[getAllProducts] accessToken is not valid.");

			if (listener != null)
				listener.didReceivedResponse("{}");

			RALVATIX.getMainListener().didFinishedGetAllProducts("{}");
			return;
		}

		// The URL is built only after the token check. countryCode is inserted as it is, so "US"
		// gives the base URL plus "/product/list?CountryCode=US".
		String baseURL = String.format("%s%s?CountryCode=%s",
				RALVATIX.getPlatformBaseUrl(), "/product/list", countryCode);

		GPLog.pushLog("[getAllProducts] url : " + baseURL + " header : "
				+ "x-user-token");
		GPNetwork.sendAsyncRequest(baseURL, headers,
				new GPNetwork.GPNetworkListener() {
					@Override
					public void didFinished(HttpResponse response,
											String responseString) {
						GPLog.pushLog("[getAllProducts] result : "
								+ responseString + " response : " + response);

						JSONObject jsonQueryResopnse = null;
						try {
							jsonQueryResopnse = new JSONObject(responseString);
							if (jsonQueryResopnse == null)
								return;

							int responseCode = jsonQueryResopnse.getInt("code");
							if (responseCode == 0) {
								// A code 0 reply whose list is missing or JSON null is treated
								// like a failure and yields "{}".
								if (!jsonQueryResopnse.isNull("list")) {
									// list is read as text and parsed again, so a value that is
									// not array text throws and falls through to "{}"; on success
									// the array is serialized again before delivery.
									String jsonString = jsonQueryResopnse
											.getString("list");

									JSONArray arrayJson = new JSONArray(
											jsonString);

									if (listener != null)
										listener.didReceivedResponse(arrayJson.toString());

									RALVATIX.getMainListener().didFinishedGetAllProducts(
															arrayJson.toString());
								} else {
									if (listener != null)
										listener.didReceivedResponse("{}");

									RALVATIX.getMainListener()
											.didFinishedGetAllProducts("{}");
								}
							} else {
								if (listener != null)
									listener.didReceivedResponse("{}");

								RALVATIX.getMainListener().didFinishedGetAllProducts(
														"{}");
							}
						} catch (JSONException e) {
							GPLog.pushLog("[getAllProducts] exception : " + e);

							e.printStackTrace();

							if (listener != null)
								listener.didReceivedResponse("{}");

							RALVATIX.getMainListener().didFinishedGetAllProducts("{}");
						}
					}

					@Override
					public void didFailed(String errorString) {
						GPLog.pushLog("[getAllProducts] error : " + errorString);

						if (listener != null)
							listener.didReceivedResponse("{}");

						RALVATIX.getMainListener().didFinishedGetAllProducts("{}");
					}
				});
	}
}
