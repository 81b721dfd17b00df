/*
 * Facebook sign-in for the SDK. login registers a callback on the shared LoginManager and then
 * asks for the public_profile and email read permissions for the given activity. On success, the
 * access token's user id and the result email go to GPManager.loginPlatform as platform 0. A
 * cancel reports didFailedLogin(-2) and an error reports didFailedLogin(-1) to the host listener,
 * while logout only ends the LoginManager session.
 */
package com.ralvatix.authentication;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPManager;
import com.ralvatix.interfaces.RALVATIX;

import java.util.Arrays;

public class GPFacebook
{
	// RALVATIX.onActivityResult hands request code 64206 on to it.
	public static CallbackManager callbackManager = CallbackManager.Factory.create();
	
	public static void login(Activity activity)
	{
		// The callback is registered on every login call, before the request is made, so this
		// request's result always has a handler.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult result)
			{
				GPLog.pushLog("[GPFacebook] onSuccess - userId : " + result.getAccessToken().getUserId());
				
				GPManager.loginPlatform(0, result.getAccessToken().getUserId(), result.getEmail());
			}
			
			@Override
			public void onCancel()
			{
				GPLog.pushLog("[GPFacebook] onCancel");
				
				RALVATIX.getMainListener().didFailedLogin(-2);
			}
			
			@Override
			public void onError(FacebookException error)
			{
				GPLog.pushLog("[GPFacebook] onError : " + error);
				
				RALVATIX.getMainListener().didFailedLogin(-1);
			}
		});
		
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}
	
	public static void logout()
	{
		LoginManager.getInstance().logOut();
	}
}
