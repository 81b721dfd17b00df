/*
 * Prepares every SDK test and gives them shared helpers. startGame starts the platform server,
 * clears its recorded requests and resets static state in RALVATIX, GPSupport, both billing
 * classes and ExampleGameActivity. It then lets a subclass adjust things in configure, builds and
 * sets up the activity, and waits until the SDK has a platform base URL. The helpers poll
 * conditions by running the main looper, and search the server's requests, the "RALVATIX" log tag
 * and the game's events.
 */
package com.ralvatix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.onestore.iap.api.PurchaseClient;
import com.ralvatix.example.ExampleGameActivity;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.server.PlatformServer;
import com.ralvatix.support.GPSupport;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the example game against the platform stand-in, as the host joins the SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected PlatformServer server;
	protected ActivityController<ExampleGameActivity> controller;
	protected ExampleGameActivity game;
	/** The intent that starts the game; null for a plain start. */
	protected Intent launch;

	@Before
	public void startGame() throws Exception {
		server = PlatformServer.start();
		PlatformServer.requests.clear();
		// Static fields can keep values from an earlier test, so user, device and URL fields are
		// cleared through reflection before the game starts again.
		for (String name : new String[] { "userInfo", "deviceInfo" })
			setStatic(RALVATIX.class, name, null);
		for (String name : new String[] { "platformUrlAlpha", "platformUrlBeta", "platformUrlReal" })
			setStatic(RALVATIX.class, name, "");
		RALVATIX.mGooglePlay = null;
		RALVATIX.isShowAgreemnet = false;
		GPSupport.isAgreedNightPush = false;
		// Both billing classes start unpaid, so a purchase only succeeds in a test that calls
		// setPaid(true) itself.
		PurchaseClient.setPaid(false);
		InAppBillingService.setPaid(false);
		ExampleGameActivity.serviceMode = 0;
		ExampleGameActivity.isGoogleStore = true;
		// Runs after the resets and before the activity is built, so an override can set launch or
		// the static fields of ExampleGameActivity.
		configure();
		controller = Robolectric.buildActivity(ExampleGameActivity.class, launch).setup();
		game = controller.get();
		// An empty base URL means the server-info check has not finished; every test starts only
		// after it has.
		await(() -> !RALVATIX.getPlatformBaseUrl().isEmpty());
	}

	/** Runs before the game starts. */
	protected void configure() {
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that class, private ones included, not
		// inherited ones; a null target works because the field is static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is wall-clock time, so a condition that never holds fails after ten
			// seconds instead of hanging the run.
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// Idling runs tasks posted to the main looper, such as the billing and sign-in
			// callbacks; the short sleep gives background threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle delivers whatever was posted while the condition was turning true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void awaitEvent(String event) {
		await(() -> game.events.contains(event));
	}

	protected static boolean requested(String prefix) {
		synchronized (PlatformServer.requests) {
			// Prefix match, so "GET /terms/url" also matches a request line with more after it.
			return PlatformServer.requests.stream().anyMatch(r -> r.startsWith(prefix));
		}
	}

	protected static boolean logged(String text) {
		return ShadowLog.getLogsForTag("RALVATIX").stream().anyMatch(l -> l.msg.contains(text));
	}

	protected static void addAccount(String type, String name) {
		// The Google and Facebook sign-in classes take the first account of their type from
		// AccountManager, so this decides who signs in.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
	}

	protected void loginGuest() {
		RALVATIX.Login(1000);
		awaitEvent("didFinishedLogin");
		// Cleared so later awaitEvent calls and counts see only events that come after the guest
		// login.
		game.events.clear();
	}
}
