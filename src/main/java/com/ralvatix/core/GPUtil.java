/*
 * Static helpers shared across the SDK: typed get and set access to one private SharedPreferences
 * file, a confirm-only alert, time zone and app version text, line counting, and the two device
 * identifiers. Everything that reads the cache or shows UI goes through RALVATIX.getContext().
 * When that context is null, reads return their defaults (an empty string, -1 or false), and
 * writes and alerts do nothing.
 */
package com.ralvatix.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralvatix.R;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.RALVATIX;

import java.util.TimeZone;
import java.util.UUID;

public class GPUtil
{
	private static final String CACHE_NAME = "ralvatix_cache";
	
	private static SharedPreferences getCache()
	{
		Context context = RALVATIX.getContext();
		
		if(context == null)
		{
			return null;
		}
		
		return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
	}
	
	public static String getCacheDataString(String key)
	{
		SharedPreferences cache = getCache();
		
		return cache == null ? "" : cache.getString(key, "");
	}
	
	public static void setCacheDataString(String key, String value)
	{
		SharedPreferences cache = getCache();
		
		if(cache != null)
		{
			// apply updates the in-memory values at once and writes to disk in the background, so
			// an immediate read already sees the new value.
			cache.edit().putString(key, value).apply();
		}
	}
	
	public static int getCacheDataInt(String key)
	{
		SharedPreferences cache = getCache();
		
		// -1 stands both for a missing context and for a missing key, so a stored -1 reads the
		// same as nothing stored.
		return cache == null ? -1 : cache.getInt(key, -1);
	}
	
	public static void setCacheDataInt(String key, int value)
	{
		SharedPreferences cache = getCache();
		
		if(cache != null)
		{
			cache.edit().putInt(key, value).apply();
		}
	}
	
	public static boolean getCacheDataBool(String key)
	{
		SharedPreferences cache = getCache();
		
		return cache != null && cache.getBoolean(key, false);
	}
	
	public static void setCacheDataBool(String key, boolean value)
	{
		SharedPreferences cache = getCache();
		
		if(cache != null)
		{
			cache.edit().putBoolean(key, value).apply();
		}
	}
	
	public static void showAlert(String message)
	{
		Context context = RALVATIX.getContext();
		
		if(context == null)
		{
			return;
		}
		
		// Needs a context that can host a dialog, such as an Activity; the positive button has no
		// listener, so it only closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.string_confirm, null);
		alert.show();
	}
	
	// GMT 기준 디바이스의 시간대 차이를 "+09:00" 형식으로 반환한다.
	public static String getCurrnetGMTRegion()
	{
		// getOffset includes daylight saving at the current instant; for example, 19800000 ms
		// gives 330 minutes, shown as "+05:30", and -210 minutes gives "-03:30".
		int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		
		return String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
	}
	
	public static String getVersionName(Context context)
	{
		try
		{
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			
			return versionName == null ? "" : versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
	
	// 설치마다 한 번 만들어 캐시해 둔 디바이스 UUID를 반환한다.
	public static String getDeviceUUID(Context context)
	{
		String uuid = getCacheDataString("deviceuuid");
		
		if(uuid.length() <= 0)
		{
			// Created only when the cache has no value; clearing the app's data removes the cache,
			// so the next call makes a new UUID.
			uuid = UUID.randomUUID().toString();
			
			setCacheDataString("deviceuuid", uuid);
		}
		
		return uuid;
	}
	
	public static int getLines(String text)
	{
		// The limit of -1 keeps trailing empty strings, so "a\n" counts as 2 lines and "" as 1;
		// text must not be null.
		return text.split("\n", -1).length;
	}
	
	// 광고 ID는 메인 스레드 밖에서 얻어 "adid"로 캐시한다.
	public static void getAdvertisingId(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					
					// GPDevice.setDevice prefers this key only once it is cached, so a setDevice
					// call made before this thread finishes uses the device UUID instead.
					setCacheDataString("adid", info.getId());
					
					GPLog.pushLog("[getAdvertisingId] adid : " + info.getId());
				}
				catch(Exception e)
				{
					GPLog.pushLog("[getAdvertisingId] exception : " + e);
				}
			}
		}).start();
	}
}
