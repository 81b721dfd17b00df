/*
 * Sign-in through a GoogleApiClient whose connection callbacks and failure listener are this
 * object. login records the requested platform in mLoginType and connects; onConnected turns that
 * pending type into a GPManager.loginPlatform call with the current player id and account name.
 * mLoginType is the shared state: -1 means no request is pending, and it is reset on a successful
 * connection, on a failure with no resolution, and on sign-out. onStartHelper and onStopHelper tie
 * the connection to the host's start and stop.
 */
package com.ralvatix.authentication;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPManager;
import com.ralvatix.interfaces.RALVATIX;

/**
 * Google Play (1001) and Google Plus (1) sign-in. A failed connection with a resolution starts it for
 * result 9001; RALVATIX.onActivityResult calls onStartHelper again once it is resolved.
 */
public class GPGooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final int REQUEST_GPGS = 9001;
	
	private final Activity mActivity;
	public GoogleApiClient mGoogleApiClient;
	
	// 로그인을 요청한 플랫폼 타입 (1 : Google Plus, 1001 : Google Play), 요청이 없으면 -1
	private int mLoginType = -1;
	
	public GPGooglePlay(Activity activity)
	{
		mActivity = activity;
		mGoogleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}
	
	public void login(int platform)
	{
		mLoginType = platform;
		
		mGoogleApiClient.connect();
	}
	
	public void onStartHelper()
	{
		// 로그인이 요청된 경우에만 연결한다.
		if(mLoginType != -1 && !mGoogleApiClient.isConnected())
		{
			// After a resolution returns, this reconnects while mLoginType is still set, so
			// onConnected finishes the original request.
			mGoogleApiClient.connect();
		}
	}
	
	public void onStopHelper()
	{
		// Disconnecting leaves mLoginType untouched, so a login still pending across a stop is
		// resumed by onStartHelper on the next start.
		mGoogleApiClient.disconnect();
	}
	
	public void signOut()
	{
		mLoginType = -1;
		
		Games.signOut(mGoogleApiClient);
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		// The type is read and cleared before logging in, so a later reconnect from onStartHelper
		// cannot log in a second time.
		int platform = mLoginType;
		mLoginType = -1;
		
		GPLog.pushLog("[GPGooglePlay] onConnected - platform : " + platform);
		
		if(platform != -1)
		{
			GPManager.loginPlatform(platform, Games.Players.getCurrentPlayerId(mGoogleApiClient), Games.getCurrentAccountName(mGoogleApiClient));
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause)
	{
		GPLog.pushLog("[GPGooglePlay] onConnectionSuspended : " + cause);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		GPLog.pushLog("[GPGooglePlay] onConnectionFailed : " + result.getErrorCode());
		
		if(result.hasResolution())
		{
			// mLoginType is kept here so that the reconnect after the resolution still knows which
			// platform was asked for.
			result.startResolutionForResult(mActivity, REQUEST_GPGS);
			
			return;
		}
		
		mLoginType = -1;
		
		RALVATIX.getMainListener().didFailedLogin(-1);
	}
}
