/*
 * Checks how the RALVATIX SDK behaves inside the example game that SdkTestBase has already
 * started, judging it only by what it leaves behind. The evidence is requests recorded by
 * PlatformServer, lines under the "RALVATIX" log tag, the game's events list, Robolectric's shadow
 * dialogs and permission requests, and the SDK's static getters. Every asynchronous step is waited
 * on with await, which runs the main looper so posted callbacks are delivered. Platform URLs
 * blanked here are set back by the next test's startGame.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvatix.core.GPNetwork;
import com.ralvatix.core.GPUtil;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.server.PlatformServer;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

public class SdkStartTest extends SdkTestBase {
	/**
	 * Five entries; the permission test relies on this count, expecting a five-permission request
	 * and passing five-entry result arrays.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

	@Test
	public void initSdkPointsEachModeAtTheServer() {
		// Checked at once, so this line must already have been logged while startGame brought the
		// game up.
		assertTrue(logged("SDK Version : 0.8.8(8)"));
		// Indexed by mode + 1: mode -1 expects the fixed address at index 0, while modes 0 and 1
		// both expect the local server's HTTPS port.
		String[] expected = { "https://127.0.0.1/v1.0", "https://127.0.0.1:" + server.getHttpsPort(),
				"https://127.0.0.1:" + server.getHttpsPort() };
		for (int mode = -1; mode <= 1; mode++) {
			RALVATIX.initSDK("example-game", mode, true, game);
			await(() -> logged("[checkServerInfo] didFinished"));
			assertEquals(expected[mode + 1], RALVATIX.getPlatformBaseUrl());

			// Cleared so requested() below can only match the terms request made for this mode.
			PlatformServer.requests.clear();
			// done[0] ends the wait whichever callback runs; done[1] is set only on success, so a
			// failure still ends the wait but fails the assertion, naming the mode.
			boolean[] done = new boolean[2];
			GPPlatformAPI.getTermsUrls(new RALVATIX.GPCommonListener() {
				public void didSuccessed() { done[0] = done[1] = true; }
				public void didFailed() { done[0] = true; }
			});
			await(() -> done[0]);
			assertTrue("mode " + mode, done[1] && requested("GET /terms/url"));
		}
	}

	@Test
	public void initSdkReadsBuildTypeAndStartsOnestoreBilling() throws Exception {
		// Meta-data written into this internal package info is what initSDK finds when it reads
		// BUILD_TYPE.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("BUILD_TYPE", "UNITY_BUILD");

		RALVATIX.initSDK("example-game", 0, false, game);
		// The wait ends only once ONE store billing has answered a purchase query, which shows
		// that billing path was started.
		await(() -> logged("queryPurchasesAsync onSuccess"));
		assertTrue(RALVATIX.isUnityBuild);
		assertFalse(RALVATIX.isGoogleStore());
	}

	@Test
	public void onStartTakesCachedTokenAndPushToken() {
		GPUtil.setCacheDataString("accesstoken", "cached-token");
		// Taking the running activity back through pause and stop runs onStart again, this time
		// with the token already cached.
		controller.pause().stop().start();
		assertEquals("cached-token", RALVATIX.getUser().accessTokenPlatform);
		// The token must be taken over without ever being written to the SDK's log.
		assertFalse(logged("cached-token"));
		// The push token arrives asynchronously, so the test waits for it instead of checking at
		// once.
		await(() -> !RALVATIX.getUser().pushToken.isEmpty());
	}

	@Test
	public void permissionsGrantedDeniedAndAskedAgain() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.grantPermissions(PERMISSIONS);
		assertTrue(RALVATIX.checkPermissions());
		assertEquals(1, game.events.stream().filter("didAllowedPermissions"::equals).count());

		app.denyPermissions(Manifest.permission.CAMERA);
		// One denied permission is enough to fail the check and bring up a dialog.
		assertFalse(RALVATIX.checkPermissions());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !dialog.isShowing());
		// The new request asks for all five permissions again, not only the denied one.
		assertEquals(5, shadowOf(game).getLastRequestedPermission().requestedPermissions.length);

		// Fewer grants than asked: the dialog comes again.
		assertFalse(RALVATIX.isAllowedAllPermissions(new int[] { 0, 0, 0, 0, PackageManager.PERMISSION_DENIED }));
		// Compared by identity: a dialog object other than the one dismissed above must now be the
		// latest.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);

		app.grantPermissions(Manifest.permission.CAMERA);
		assertTrue(RALVATIX.isAllowedAllPermissions(new int[] { 0, 0, 0, 0, 0 }));
		// The second full grant brings the count of didAllowedPermissions to 2.
		assertEquals(2, game.events.stream().filter("didAllowedPermissions"::equals).count());
	}

	@Test
	public void appPermissionAllowsKnownBuildAndShowsServerMessageOtherwise() {
		// One-element array so the lambda can store the reply; it stays null until the callback
		// runs.
		String[] reply = { null };
		GPPlatformAPI.checkAppPermission("build-2026-001", result -> reply[0] = result);
		await(() -> reply[0] != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		RALVATIX.CheckAppPermission("");
		RALVATIX.CheckAppPermission("build-unknown");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// getView gives the dialog's custom view, which the test expects to be a TextView holding
		// the message.
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(message.getText().toString().startsWith("허가되지 않은 빌드입니다."));
		// The count covers every appPermission POST recorded since startGame cleared the list, not
		// only those made by this test.
		assertEquals(2, PlatformServer.requests.stream().filter(r -> r.startsWith("POST /api/appPermission.aspx")).count());
	}

	@Test
	public void platformNamesAndTypesAgree() {
		// For each provider code, setting its type must give the same name as asking by provider,
		// and that name must map back to the same type.
		for (String provider : new String[] { "1", "3", "4", "5" }) {
			int type = RALVATIX.getPlatformTypeForProvider(provider);
			RALVATIX.setPlatformType(type);
			assertEquals(RALVATIX.getPlatformName(provider), RALVATIX.getPlatformName());
			assertEquals(type, RALVATIX.getPlatformType(RALVATIX.getPlatformName()));
		}
		// A type with no provider behind it falls back to the not-logged-in name.
		RALVATIX.setPlatformType(42);
		assertEquals("Not yet logined.", RALVATIX.getPlatformName());
	}

	@Test
	public void networkFailuresAndConfigWithoutServerInfo() throws Exception {
		String[] failures = new String[2];
		GPNetwork.sendAsyncRequest("http://127.0.0.1:" + server.getHttpPort() + "/missing", failureInto(failures, 0));
		GPNetwork.sendAsyncRequest("http://127.0.0.1:1/", failureInto(failures, 1));
		await(() -> failures[0] != null && failures[1] != null);
		// Only the first failure's text is checked; the second slot is filled by either callback,
		// so the wait covers it without telling which one ran.
		assertTrue(failures[0].startsWith("HTTP 404"));

		// With all three platform URLs blank, checkServerInfo has no address to take even after a
		// reply arrives.
		for (String name : new String[] { "platformUrlAlpha", "platformUrlBeta", "platformUrlReal" })
			setStatic(RALVATIX.class, name, "");
		// The method is private, so it is called through reflection, with a null target because it
		// is static.
		Method checkServerInfo = RALVATIX.class.getDeclaredMethod("checkServerInfo", String.class);
		checkServerInfo.setAccessible(true);
		// The URL answers with a body beginning {"code":100, as the awaited log line shows, and
		// the base URL must stay empty afterwards.
		checkServerInfo.invoke(null, "http://127.0.0.1:" + server.getHttpPort() + "/terms/agree");
		await(() -> logged("[checkServerInfo] didFinished : {\"code\":100"));
		assertEquals("", RALVATIX.getPlatformBaseUrl());
	}

	/**
	 * Writes "finished" on success, so a request that should have failed leaves a value that is
	 * neither null nor an error, and the 404 prefix check fails on it.
	 */
	private static GPNetwork.GPNetworkListener failureInto(String[] failures, int index) {
		return new GPNetwork.GPNetworkListener() {
			public void didFinished(HttpResponse response, String result) {
				failures[index] = "finished";
			}

			public void didFailed(String result) {
				failures[index] = result;
			}
		};
	}
}
