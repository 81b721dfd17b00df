/*
 * Handles push in three parts. initPush fetches a push token on a worker thread and stores it on
 * the SDK user from the main thread. receiveNotification reads push extras from the launching
 * intent, queues the push index and forwards the push URL. sendNotification schedules an alarm,
 * and LocalPushReceiver turns the alarm's broadcast into a system notification. pendingPushIdx
 * holds an opened push until a platform base URL is known, so sendPendingNotification must be
 * called again once that URL arrives, or the index stays queued.
 */
package com.ralvatix.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.ralvatix.R;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

public class GPPush
{
	// 푸시 알림으로 앱이 열릴 때 인텐트에 담기는 값
	public static final String EXTRA_PUSH_IDX	= "pushIdx";
	public static final String EXTRA_PUSH_URL	= "pushUrl";
	
	/**
	 * These keys are shared only between sendNotification and LocalPushReceiver, so both sides
	 * must use the same names.
	 */
	private static final String EXTRA_MESSAGE	= "message";
	private static final String EXTRA_SOUND		= "soundName";
	private static final String EXTRA_ACTIVITY	= "activity";
	
	// 플랫폼 주소를 받기 전에 열린 푸시의 인덱스. 주소를 받으면 보낸다.
	private static String pendingPushIdx = null;
	
	// 푸시 토큰을 받아 사용자 정보에 반영한다.
	public static void initPush(final Context context)
	{
		// Created on the calling thread but bound to the main looper, so the token is written on
		// the UI thread even though it is fetched off it.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// This is a blocking call, so it must stay on the worker thread. A failure is
					// only logged and leaves pushToken as it was.
					final String token = InstanceID.getInstance(context).getToken(context.getPackageName(), "GCM");
					
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Code that reads pushToken before this post runs still sees the
							// previous value.
							RALVATIX.getUser().pushToken = token;
							
							GPLog.pushLog("[GPPush] pushToken : " + token);
						}
					});
				}
				catch(Exception e)
				{
					GPLog.pushLog("[GPPush] initPush exception : " + e);
				}
			}
		}).start();
	}
	
	// 푸시 알림으로 앱이 열린 경우 푸시 정보를 처리한다. 처리한 값은 인텐트에서 지워 한 번만 처리된다.
	public static void receiveNotification(Activity activity)
	{
		Intent intent = activity.getIntent();
		
		if(intent == null)
		{
			return;
		}
		
		String pushIdx = intent.getStringExtra(EXTRA_PUSH_IDX);
		String pushUrl = intent.getStringExtra(EXTRA_PUSH_URL);
		
		// Removing the extras means a later call with the same intent finds nulls and does
		// nothing, so each push is handled once.
		intent.removeExtra(EXTRA_PUSH_IDX);
		intent.removeExtra(EXTRA_PUSH_URL);
		
		// An empty string counts as absent, for both values.
		if(pushIdx != null && pushIdx.length() > 0)
		{
			// This overwrites any index still waiting, so only the most recently opened push is
			// kept.
			pendingPushIdx = pushIdx;
			sendPendingNotification();
		}
		
		if(pushUrl != null && pushUrl.length() > 0)
		{
			// The URL is handed over at once; it does not wait for the base URL the way the index
			// does.
			RALVATIX.getMainListener().didReceivePushUrl(pushUrl);
		}
	}
	
	// 플랫폼 주소를 알면 대기 중인 푸시 인덱스를 한 번 보낸다. 서버 설정을 받은 뒤에도 불린다.
	public static void sendPendingNotification()
	{
		// Example: a push opened at cold start arrives while the base URL is still empty, so the
		// index is kept. Once the config sets the URL, this call sends the index and clears it.
		if(pendingPushIdx == null || RALVATIX.getPlatformBaseUrl().length() <= 0)
		{
			return;
		}
		
		// The index is cleared right after the request is issued, with a null listener, so a
		// request that fails is not retried.
		GPPlatformAPI.openPushNotification(pendingPushIdx, null);
		pendingPushIdx = null;
	}
	
	public static void sendNotification(int interval, String message)
	{
		sendNotification(interval, message, "");
	}
	
	// interval 초 뒤에 로컬 푸시 알림을 띄운다.
	public static void sendNotification(int interval, String message, String soundName)
	{
		// Without a context, nothing is scheduled and nothing is logged.
		Context context = RALVATIX.getContext();
		
		if(context == null)
		{
			return;
		}
		
		Intent intent = new Intent(context, LocalPushReceiver.class);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_SOUND, soundName);
		// The class name of the current context is stored so that the notification later reopens
		// that same activity.
		intent.putExtra(EXTRA_ACTIVITY, context.getClass().getName());
		
		// interval is in seconds, and 1000L makes the product a long. An interval of 60 gives
		// triggerAt = now + 60000 ms, and large intervals cannot overflow int.
		long triggerAt = System.currentTimeMillis() + interval * 1000L;
		// The request code comes from the trigger time, so alarms due at different times get
		// separate PendingIntents and FLAG_UPDATE_CURRENT does not replace one with the other. Two
		// calls that land on the same millisecond still share one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)(triggerAt % Integer.MAX_VALUE), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.set is inexact on newer API levels, so the notification can appear somewhat
		// after triggerAt.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		
		GPLog.pushLog("[GPPush] sendNotification - interval : " + interval + " message : " + message + " sound : " + soundName);
	}
	
	/**
	 * Needs no SDK state: message, sound and target activity all come from the extras that
	 * sendNotification put on the intent.
	 */
	public static class LocalPushReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			String soundName = intent.getStringExtra(EXTRA_SOUND);
			// There is one channel per sound name, because on API 26 and later a channel's sound
			// cannot change after it is created. A missing extra gives the id suffix "null".
			String channelId = "ralvatix_push_" + soundName;
			
			Intent openIntent = new Intent();
			openIntent.setClassName(context, intent.getStringExtra(EXTRA_ACTIVITY));
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 is shared, so intents for the same activity resolve to one
			// PendingIntent. Its extras are updated by FLAG_UPDATE_CURRENT, but openIntent carries
			// none.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			Uri sound = soundName == null || soundName.length() <= 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
			
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			
			// API 26 is the level where notification channels are required; the builder without a
			// channel id is used below it.
			if(Build.VERSION.SDK_INT >= 26)
			{
				NotificationChannel channel = new NotificationChannel(channelId, "Push", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
				manager.createNotificationChannel(channel);
				builder = new Notification.Builder(context, channelId);
			}
			else
			{
				builder = new Notification.Builder(context).setSound(sound);
			}
			
			builder.setSmallIcon(R.drawable.ic_push)
					.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			
			// The id is taken from the current time, so each alarm posts a new notification
			// instead of replacing the previous one.
			manager.notify((int)(System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
		}
	}
}
