/*
 * Robolectric tests for the terms dialog, push agreements, local and remote push, banners and the
 * logo screen. configure sets a launch intent only for the push test, so that test's game starts
 * from an intent carrying push extras; the other tests start normally. The helpers wait until the
 * latest alert dialog is showing and count dialogs that are still visible, so checks on how many
 * dialogs appear rely on ShadowDialog tracking every dialog that was shown.
 */
package com.ralvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatix.example.ExampleGameActivity;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.layout.BannerTestActivity;
import com.ralvatix.layout.LogoActivity;
import com.ralvatix.notification.GPPush;
import com.ralvatix.server.PlatformServer;
import com.ralvatix.support.GPSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class PushBannerTest extends SdkTestBase {
	/**
	 * TestName gives configure the name of the running test method.
	 */
	@Rule
	public TestName name = new TestName();

	@Override
	protected void configure() {
		// The push test's game is first started by a push tap, before any config has loaded.
		if (name.getMethodName().equals("pushTokenAndLaunchIntentHandledOnce"))
			launch = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
					.putExtra(GPPush.EXTRA_PUSH_IDX, "77").putExtra(GPPush.EXTRA_PUSH_URL, "https://platform.example/event/7");
	}

	private AlertDialog awaitDialog() {
		// Waits for the dialog both to exist and to be showing, because it appears only after the
		// term URLs are fetched.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private long shown() {
		// Counts only dialogs that are still showing, not every dialog ever created.
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
	}

	@Test
	public void agreementViewSendsChoiceAndComesBackWhilePending() {
		RALVATIX.ShowAgreementView();
		// A second call while the first one is pending must not add a dialog.
		RALVATIX.ShowAgreementView();
		ViewGroup layout = (ViewGroup) shadowOf(awaitDialog()).getView();
		// Pausing and resuming with the dialog open must not show a second copy either.
		controller.pause().resume();
		assertEquals(1, shown());
		assertTrue(((TextView) layout.getChildAt(0)).getText().toString().equals("이용약관"));
		// The term URLs are built from the game id and the device locale.
		assertTrue(GPSupport.termUrl1.endsWith("/example-game/service?language=" + RALVATIX.getDevice().locale));
		assertTrue(GPSupport.termUrl2.contains("/privacy"));

		// Lost while pending: onCRResume shows it again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Resetting the shadow makes awaitDialog wait for a newly shown dialog instead of
		// returning the dismissed one.
		ShadowAlertDialog.reset();
		controller.pause().resume();
		// In the reopened dialog, child 2 is the night-push box and child 3 is the agree button.
		layout = (ViewGroup) shadowOf(awaitDialog()).getView();
		((CheckBox) layout.getChildAt(2)).setChecked(true);
		layout.getChildAt(3).performClick();
		awaitEvent("didAgreedTermsAndNightPush");
		assertTrue(GPSupport.isAgreedNightPush && !RALVATIX.isShowAgreemnet);

		loginGuest();
		// The stored choice reaches the user at the next login.
		assertTrue(RALVATIX.getUser().isAgreedNightPush);

		RALVATIX.ShowAgreementView();
		layout = (ViewGroup) shadowOf(awaitDialog()).getView();
		// Agreeing with the box unchecked reports didAgreedTerms and clears isAgreedNightPush.
		layout.getChildAt(3).performClick();
		awaitEvent("didAgreedTerms");
		assertFalse(GPSupport.isAgreedNightPush);
	}

	@Test
	public void pushAgreementsAreStoredAndSentTogether() {
		loginGuest();
		RALVATIX.AgreePushNotification(true);
		awaitEvent("didFinishedAgreedPush");
		RALVATIX.AgreeNightPushNotification(false);
		// Waits for the night-push reply, which arrives as a second event.
		await(() -> game.events.size() == 2);
		assertTrue(RALVATIX.getUser().isAgreedPush && !RALVATIX.getUser().isAgreedNightPush);

		// checkAgreements overwrites this local change with the agreement stored on the server.
		RALVATIX.getUser().isAgreedPush = false;
		boolean[] done = new boolean[1];
		GPPlatformAPI.checkAgreements(new RALVATIX.GPCommonListener() {
			public void didSuccessed() { done[0] = true; }
			public void didFailed() { }
		});
		await(() -> done[0]);
		assertTrue(RALVATIX.getUser().isAgreedPush);

		// Both flags go in one request, carrying the values stored earlier.
		GPPlatformAPI.agreeAllPushNotification(null);
		await(() -> game.events.size() == 3);
		assertTrue(requested("POST /terms/agree {\"allowNotice\":true,\"allowNight\":false"));
	}

	@Test
	public void localPushFiresNotificationThatOpensTheGame() {
		RALVATIX.SendLocalPushNotification(60, "Energy is full", "chime");
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm is due in about 60 s, allowing 2000 ms of drift.
		assertEquals(60000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);

		// Delivers the alarm's saved intent directly, then idles the looper so the receiver runs.
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Energy is full", shadowOf(notification).getContentText().toString());
		// The channel's sound comes from the raw resource named in the call.
		assertTrue(manager.getNotificationChannel(notification.getChannelId()).getSound().toString().endsWith("/raw/chime"));
		// Tapping the notification opens the game activity that scheduled it.
		assertEquals(ExampleGameActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushTokenAndLaunchIntentHandledOnce() {
		// The push index is sent once the config provides the base URL.
		await(() -> requested("POST /data/push/openPush.aspx {\"pPushIdx\":\"77\"}"));
		// A second onCRStart with the same intent must not deliver the URL or the index again,
		// because the extras were removed.
		RALVATIX.onCRStart(game);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, game.events.stream().filter(e -> e.equals("didReceivePushUrl https://platform.example/event/7")).count());
		assertEquals(1, PlatformServer.requests.stream().filter(r -> r.startsWith("POST /data/push/openPush.aspx")).count());

		// The token arrives asynchronously; login then sends it as pushKey.
		await(() -> !RALVATIX.getUser().pushToken.isEmpty());
		loginGuest();
		assertTrue(requested("POST /account/login") && PlatformServer.requests.stream()
				.anyMatch(r -> r.contains("\"pushKey\":\"" + RALVATIX.getUser().pushToken + "\"")));
	}

	@Test
	public void bannerShownTappedAndClosed() {
		// An unknown placement finishes at once and shows no dialog.
		RALVATIX.ShowBanner("nothing-here");
		awaitEvent("didFinishedBanner nothing-here");

		RALVATIX.ShowBanner("main");
		AlertDialog dialog = awaitDialog();
		// Stage 1 is reported when the banner is shown, and stage 2 after it is tapped.
		await(() -> requested("POST /Promotion/Action.aspx {\"pGameIdx\":\"example-game\",\"pPMIdx\":\"101\",\"pStage\":1}"));
		ImageView image = (ImageView) shadowOf(dialog).getView();
		assertNotNull(image.getDrawable());
		image.performClick();
		awaitEvent("didFinishedBanner main");
		assertTrue(game.events.contains("didReceivedBannerLink https://platform.example/event/101"));
		await(() -> requested("POST /Promotion/Action.aspx {\"pGameIdx\":\"example-game\",\"pPMIdx\":\"101\",\"pStage\":2}"));
	}

	@Test
	public void bannerEndsAtOnceWhenReplyFails() throws Exception {
		// An unreachable port makes the banner request fail, and the banner must end with no
		// dialog left open.
		setStatic(RALVATIX.class, "platformUrlBeta", "http://127.0.0.1:1");
		RALVATIX.ShowBanner("main");
		awaitEvent("didFinishedBanner main");
		assertEquals(0, shown());
	}

	@Test
	public void bannerTestPopupShowsTypedPlacementAndAlert() {
		RALVATIX.ShowBannerTestPopup();
		BannerTestActivity screen = Robolectric.buildActivity(BannerTestActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText("main");
		// Child 1 is the show button, and the field at child 0 now holds "main".
		layout.getChildAt(1).performClick();
		// Dismissing the banner dialog ends the banner.
		awaitDialog().dismiss();
		awaitEvent("didFinishedBanner main");

		// The alert opens over the test screen, which is still alive.
		RALVATIX.ShowAlertForBannerTestPopup("banner check");
		assertEquals("banner check", shadowOf(awaitDialog()).getMessage().toString());
	}

	@Test
	public void logoShownThenFinished() {
		RALVATIX.ShowLogoPopup(game);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
		assertFalse(logo.isFinishing());
		// Advancing the looper by the logo duration runs the posted finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LogoActivity.LOGO_DURATION_MS));
		assertTrue(logo.isFinishing());
		assertEquals("didFinishedShowLogo", game.events.get(0));
	}
}
