/*
 * Minimal host Activity that connects a game to the RALVATIX SDK. It registers itself as the main
 * listener, initializes the SDK, and then forwards every lifecycle step, activity result and
 * permission result to the matching static RALVATIX call. Every listener callback goes through
 * print, which writes a tagged line to standard output and appends the untagged event text to the
 * public events list, so a test can check the order of callbacks afterwards.
 */
package com.ralvatix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvatix.interfaces.RALVATIX;

import java.util.ArrayList;
import java.util.List;

/**
 * The host game's part: it listens to the SDK, starts it in onCreate and forwards its lifecycle,
 * activity results and permission results. Each callback is printed and kept in {@link #events}.
 */
public class ExampleGameActivity extends Activity implements RALVATIX.GPMainListener
{
	/**
	 * These are read only once, inside onCreate, so a test must set them before the activity is
	 * built; later changes never reach initSDK.
	 */
	public static String gameKey = "example-game";
	public static int serviceMode = 0;
	public static boolean isGoogleStore = true;
	
	/**
	 * Holds each event's text without the "[ExampleGame] " prefix, in arrival order; nothing ever
	 * clears it, so it grows for the life of the activity.
	 */
	public final List<String> events = new ArrayList<String>();
	
	private void print(String event)
	{
		System.out.println("[ExampleGame] " + event);
		events.add(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before initSDK so the listener is already in place for any callback that
		// initialization triggers.
		RALVATIX.setMainListener(this);
		RALVATIX.initSDK(gameKey, serviceMode, isGoogleStore, this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Start and resume are forwarded after super, while stop, pause and destroy are forwarded
		// before super, so the SDK always sees the activity in its earlier state while reacting.
		RALVATIX.onCRStart(this);
	}
	
	@Override
	protected void onStop()
	{
		RALVATIX.onCRStop(this);
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		RALVATIX.onCRResume(this);
	}
	
	@Override
	protected void onPause()
	{
		RALVATIX.onCRPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		RALVATIX.onCRDestroy(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded after the framework has seen the result; the SDK routes by request code, such
		// as the purchase flow or the sign-in resolution.
		RALVATIX.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only grantResults is passed on, so every permission request from this activity is judged
		// the same way whatever its requestCode; the returned boolean is discarded.
		RALVATIX.isAllowedAllPermissions(grantResults);
	}
	
	/**
	 * Each callback records its name plus any argument, joined by a space; for example,
	 * didFailedLogin(-2) is stored as "didFailedLogin -2".
	 */
	@Override public void didFinishedShowLogo() { print("didFinishedShowLogo"); }
	@Override public void didFinishedLogin() { print("didFinishedLogin"); }
	@Override public void didFinishedLoginForLink() { print("didFinishedLoginForLink"); }
	@Override public void didFailedLogin(int errorCode) { print("didFailedLogin " + errorCode); }
	@Override public void didFinishedLogout() { print("didFinishedLogout"); }
	@Override public void didFailedLogout() { print("didFailedLogout"); }
	@Override public void didAgreedTerms() { print("didAgreedTerms"); }
	@Override public void didAgreedTermsAndNightPush() { print("didAgreedTermsAndNightPush"); }
	@Override public void didAllowedPermissions() { print("didAllowedPermissions"); }
	@Override public void didReceivedResponseCode(int responseCode) { print("didReceivedResponseCode " + responseCode); }
	@Override public void didReceivePushUrl(String pushUrl) { print("didReceivePushUrl " + pushUrl); }
	@Override public void didFinishedBilling(int code) { print("didFinishedBilling " + code); }
	@Override public void didFinishedGetAccountLinkStatus() { print("didFinishedGetAccountLinkStatus"); }
	@Override public void didReceivedBannerLink(String bannerLink) { print("didReceivedBannerLink " + bannerLink); }
	@Override public void didFinishedBanner(String placement) { print("didFinishedBanner " + placement); }
	@Override public void didFinishedAgreedPush() { print("didFinishedAgreedPush"); }
	@Override public void didFinishedGetAllProducts(String message) { print("didFinishedGetAllProducts " + message); }
}
