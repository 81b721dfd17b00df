/*
 * Robolectric tests for login, account linking, logout and token handling in RALVATIX. Results are
 * checked through game.events, the values cached by GPUtil and the requests PlatformServer
 * recorded. answer() replies to the sign-in screen the SDK opened, using the request code it
 * expects, so each external login is driven by result codes alone. Accounts added to the device
 * decide whether an OK result finds a user. The last two tests build LoginActivity and
 * AccountInfoActivity from the intents the SDK started and click views by child index, so they
 * depend on the order in which those screens add their views.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ralvatix.core.GPUser;
import com.ralvatix.core.GPUtil;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.layout.AccountInfoActivity;
import com.ralvatix.layout.LoginActivity;
import com.ralvatix.server.PlatformServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends SdkTestBase {
	/**
	 * Takes the next activity started for result, asserts its request code, and delivers
	 * resultCode with no data.
	 */
	private void answer(int requestCode, int resultCode) {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(game).receiveResult(started.intent, resultCode, null);
	}

	@Test
	public void guestLoginKeepsUserKeyPerDevice() {
		// An unknown platform type is refused with -1 before anything starts.
		assertEquals(-1, RALVATIX.Login(42));
		loginGuest();
		GPUser user = RALVATIX.getUser();
		// Guest login sets provider "1", mirrors both tokens in the cache and stores platform type
		// 1000.
		assertEquals("1", user.provider);
		assertFalse(user.platformUID.isEmpty());
		assertEquals(user.accessTokenPlatform, GPUtil.getCacheDataString("accesstoken"));
		assertEquals(user.refreshTokenPlatform, GPUtil.getCacheDataString("refreshtoken"));
		assertEquals(1000, GPUtil.getCacheDataInt("platformtype"));
		String userKey = user.platformUID;

		// A second guest login on the same device gives back the same user key, and two login
		// requests have been sent.
		loginGuest();
		assertEquals(userKey, RALVATIX.getUser().platformUID);
		assertEquals(2, PlatformServer.requests.stream().filter(r -> r.startsWith("POST /account/login")).count());
	}

	@Test
	public void facebookLoginThroughActivityResult() {
		RALVATIX.Login(0);
		// Cancelling gives -2. OK with no device account gives -1. OK with an account completes
		// with provider "3".
		answer(64206, Activity.RESULT_CANCELED);
		assertEquals("didFailedLogin -2", game.events.get(0));

		RALVATIX.Login(0);
		answer(64206, Activity.RESULT_OK);
		// Index 1, because the first failure is still in events.
		assertEquals("didFailedLogin -1", game.events.get(1));

		addAccount("com.facebook.auth.login", "fb-player@example.com");
		RALVATIX.Login(0);
		answer(64206, Activity.RESULT_OK);
		awaitEvent("didFinishedLogin");
		assertEquals("3", RALVATIX.getUser().provider);
		assertEquals("Facebook", RALVATIX.getPlatformName());
	}

	@Test
	public void googleLoginNeedsResolutionThenConnects() {
		GoogleApiClient signIn = new GoogleApiClient.Builder(game).build();
		addAccount("com.google", "player@example.com");
		// Result 0 is reported as -2; any other failing code, such as 10002, is reported as
		// itself.
		for (int resultCode : new int[] { 0, 10002 }) {
			// Signing out first makes each Login go through the resolution screen again.
			signIn.signOut();
			RALVATIX.Login(1001);
			await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
			answer(9001, resultCode);
			assertTrue(game.events.contains("didFailedLogin " + (resultCode == 0 ? -2 : resultCode)));
		}

		signIn.signOut();
		RALVATIX.Login(1001);
		await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		answer(9001, Activity.RESULT_OK);
		awaitEvent("didFinishedLogin");
		assertEquals("4", RALVATIX.getUser().provider);
		assertEquals("player@example.com", RALVATIX.getUser().email);

		game.events.clear();
		// Type 1 completes here without any answer() call and sets provider "5".
		RALVATIX.Login(1);
		awaitEvent("didFinishedLogin");
		assertEquals("5", RALVATIX.getUser().provider);

		controller.pause().stop();
		// Pausing and stopping the game disconnects the client.
		assertFalse(RALVATIX.mGooglePlay.mGoogleApiClient.isConnected());
	}

	@Test
	public void linkAddsNewIdpAndRestoresOnConflict() {
		addAccount("com.facebook.auth.login", "fb-linked@example.com");
		loginGuest();
		String guestKey = RALVATIX.getUser().platformUID;

		// The first call, with true, ends with isLinked false and links nothing; the later call
		// with false does the linking.
		RALVATIX.LoginForLink(0, true);
		answer(64206, Activity.RESULT_OK);
		awaitEvent("didFinishedLoginForLink");
		assertFalse(RALVATIX.getUser().isLinked);

		game.events.clear();
		RALVATIX.LoginForLink(0, false);
		answer(64206, Activity.RESULT_OK);
		awaitEvent("didFinishedLoginForLink");
		// A stale value is set on purpose, so the status call must overwrite it with the server's
		// empty value.
		RALVATIX.getUser().googlePlayID = "stale";
		RALVATIX.GetAccountLinkStatus();
		awaitEvent("didFinishedGetAccountLinkStatus");
		assertFalse(RALVATIX.getUser().facebookID.isEmpty());
		// Linking keeps the guest's user key.
		assertEquals("", RALVATIX.getUser().googlePlayID);
		assertEquals(guestKey, RALVATIX.getUser().platformUID);

		// A second device's guest account cannot take the Facebook account the first one holds.
		RuntimeEnvironment.getApplication().getSharedPreferences("ralvatix_cache", 0).edit().remove("deviceuuid").commit();
		loginGuest();
		String otherKey = RALVATIX.getUser().platformUID;
		RALVATIX.LoginForLink(0, false);
		answer(64206, Activity.RESULT_OK);
		// The conflict reports didFailedLogin 3 and restores the previous guest session: type
		// 1000, the new guest's key and provider "1".
		awaitEvent("didFinishedGetAccountLinkStatus");
		assertTrue(game.events.contains("didFailedLogin 3"));
		assertEquals("Guest", RALVATIX.oldPlatformName);
		assertEquals(1000, RALVATIX.getPlatformType());
		assertEquals(otherKey, RALVATIX.getUser().platformUID);
		assertEquals("1", RALVATIX.getUser().provider);

		game.events.clear();
		// With the account now linked, the check with true reports isLinked and switches the user
		// key to the first guest's.
		RALVATIX.LoginForLink(0, true);
		answer(64206, Activity.RESULT_OK);
		awaitEvent("didFinishedLoginForLink");
		assertTrue(RALVATIX.getUser().isLinked);
		assertEquals(guestKey, RALVATIX.getUser().platformUID);

		// The server refuses the check: the link state still comes back, as not linked.
		game.events.clear();
		// An unknown access token makes the server refuse the check.
		RALVATIX.getUser().accessTokenPlatform = "unknown";
		RALVATIX.LoginForLink(0, true);
		answer(64206, Activity.RESULT_OK);
		awaitEvent("didFinishedLoginForLink");
		assertFalse(RALVATIX.getUser().isLinked);
	}

	@Test
	public void logoutEndsTokenAndClearsCache() {
		// Logout with no session fails at once.
		RALVATIX.Logout();
		assertEquals("didFailedLogout", game.events.get(0));

		loginGuest();
		String token = RALVATIX.getUser().accessTokenPlatform;
		// Logout returns true, clears the cached token and resets the platform type to -1.
		assertTrue(RALVATIX.Logout());
		awaitEvent("didFinishedLogout");
		assertEquals("", GPUtil.getCacheDataString("accesstoken"));
		assertEquals(-1, RALVATIX.getPlatformType());

		// Putting the ended token back shows the server no longer accepts it: checkAgreements
		// fails.
		RALVATIX.getUser().accessTokenPlatform = token;
		// done[0] marks that a callback ran, and done[1] that it was a success.
		boolean[] done = new boolean[2];
		GPPlatformAPI.checkAgreements(listener(done));
		await(() -> done[0]);
		assertFalse(done[1]);
	}

	@Test
	public void checkAgreementsRefreshesUnknownToken() {
		loginGuest();
		// Collects every token seen in the test, with the last slot filled once the refresh
		// happens, so that none of them may appear in the log.
		String[] tokens = { RALVATIX.getUser().accessTokenPlatform, RALVATIX.getUser().refreshTokenPlatform, "" };
		boolean[] done = new boolean[2];
		GPPlatformAPI.checkAgreements(listener(done));
		await(() -> done[0]);
		assertTrue(done[1]);

		// "unknown" triggers a refresh request, and the new token is written back to the cache.
		RALVATIX.getUser().accessTokenPlatform = "unknown";
		boolean[] refreshed = new boolean[2];
		GPPlatformAPI.checkAgreements(listener(refreshed));
		await(() -> refreshed[0]);
		assertTrue(refreshed[1] && requested("POST /auth/refresh"));
		assertEquals(RALVATIX.getUser().accessTokenPlatform, GPUtil.getCacheDataString("accesstoken"));
		tokens[2] = RALVATIX.getUser().accessTokenPlatform;

		// The token passes the check, then the query refuses it.
		boolean[] refused = new boolean[2];
		GPPlatformAPI.checkAgreements(listener(refused));
		// Swapped after checkAgreements has started, so the first request passes and a later one
		// is refused. This relies on the call not finishing synchronously.
		RALVATIX.getUser().accessTokenPlatform = "expired";
		await(() -> refused[0]);
		assertFalse(refused[1]);
		// No token may ever be written to the log.
		for (String token : tokens)
			assertFalse(logged(token));
	}

	/**
	 * Builds a listener that records completion in done[0] and success in done[1].
	 */
	private static RALVATIX.GPCommonListener listener(boolean[] done) {
		return new RALVATIX.GPCommonListener() {
			public void didSuccessed() {
				done[0] = done[1] = true;
			}

			public void didFailed() {
				done[0] = true;
			}
		};
	}

	@Test
	public void loginPopupButtonsAndBack() {
		RALVATIX.ShowLoginPopup(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// The screen is built from the exact intent the SDK started, and then its root layout is
		// read by index.
		ViewGroup buttons = (ViewGroup) Robolectric.buildActivity(LoginActivity.class, intent).setup().get()
				.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) buttons.getChildAt(0);
		// The buttons must show the platform names for providers 1, 3, 4 and 5, in that order.
		for (int i = 0; i < layout.getChildCount(); i++)
			assertEquals(RALVATIX.getPlatformName(new String[] { "1", "3", "4", "5" }[i]),
					((Button) layout.getChildAt(i)).getText().toString());
		// The guest button completes login; the second button opens a sign-in screen with request
		// code 64206.
		layout.getChildAt(0).performClick();
		awaitEvent("didFinishedLogin");
		layout.getChildAt(1).performClick();
		assertEquals(64206, shadowOf(game).getNextStartedActivityForResult().requestCode);

		// Pressing back on a fresh screen reports didFailedLogin -2.
		Robolectric.buildActivity(LoginActivity.class, intent).setup().get().onBackPressed();
		assertTrue(game.events.contains("didFailedLogin -2"));
	}

	@Test
	public void supportViewShowsAccountAndRefreshesOnLogout() {
		loginGuest();
		RALVATIX.ShowSupportView();
		Intent intent = shadowOf(game).getNextStartedActivity();
		AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Platform : Guest", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("User Key : " + RALVATIX.getUser().platformUID, ((TextView) layout.getChildAt(1)).getText().toString());
		// The flag was set by onResume during setup.
		assertTrue(RALVATIX.isShowAccountInfoActivity);

		// Index 3 is the logout button, which comes after the three text rows.
		View logout = layout.getChildAt(3);
		logout.performClick();
		awaitEvent("didFinishedLogout");
		// After logout, the open screen shows the not-logged-in platform name without being
		// recreated.
		assertEquals("Platform : Not yet logined.", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
