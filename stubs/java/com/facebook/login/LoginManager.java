// Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt): only what GPFacebook
// calls. The sign-in screen is an intent started for result 64206; on RESULT_OK the signed-in identity
// is the device's account of type "com.facebook.auth.login" (AccountManager), none is an error, and
// any other result is a cancel.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	public static final int REQUEST_CODE = 64206;

	private static final LoginManager instance = new LoginManager();
	private Context context;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
				return true;
			}
			Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
			if (accounts.length == 0) {
				callback.onError(new FacebookException("no Facebook account on this device"));
				return true;
			}
			// Derived from the account name here; Facebook issues the real user id.
			String userId = UUID.nameUUIDFromBytes(accounts[0].name.getBytes(StandardCharsets.UTF_8)).toString();
			callback.onSuccess(new LoginResult(new AccessToken(userId), accounts[0].name));
			return true;
		});
	}

	/**
	 * The permissions are ignored here, while the Facebook SDK asks the user for them.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		context = activity.getApplicationContext();
		activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
	}

	/**
	 * Does nothing here, unlike the Facebook SDK, whose logOut clears the current access token and
	 * profile.
	 */
	public void logOut() {
	}
}
