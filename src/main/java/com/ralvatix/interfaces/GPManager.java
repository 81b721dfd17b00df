/*
 * Static entry points behind the host-facing API for login, logout, promotion banners, support,
 * terms and push consent. Login has two stages: login picks an IdP (1000 uses the device UUID, 0
 * uses Facebook, 1 or 1001 use the shared GPGooglePlay helper), and each IdP reports back through
 * loginPlatform. loginPlatform fills RALVATIX's user, saves the platform type and calls
 * GPPlatformAPI.login, and excuteLoginEvent turns the server's JSON reply into listener callbacks.
 * Banners go from a platform request, through a background image download, to a dialog on the main
 * thread, and didFinishedBanner is sent exactly once on every path.
 */
package com.ralvatix.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ralvatix.authentication.GPFacebook;
import com.ralvatix.authentication.GPGooglePlay;
import com.ralvatix.core.GPUser;
import com.ralvatix.core.GPUtil;
import com.ralvatix.support.GPSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

public class GPManager
{
	/////////////////////////////
	// Login
	/////////////////////////////
	
	// 플랫폼별 로그인을 시작한다. 알 수 없는 플랫폼이면 -1을 반환한다.
	public static int login(int platform)
	{
		GPLog.pushLog("[GPManager] login - platform : " + platform);
		
		if(platform == 1000)
		{
			// Device login needs no IdP round trip: the cached device UUID serves as the uid and
			// the email stays empty.
			loginPlatform(1000, GPUtil.getDeviceUUID(RALVATIX.getContext()), "");
		}
		else if(platform == 0)
		{
			GPFacebook.login((Activity)RALVATIX.getContext());
		}
		else if(platform == 1 || platform == 1001)
		{
			// One GPGooglePlay is created on first use and then reused, so its client and any
			// pending login type survive between calls.
			if(RALVATIX.mGooglePlay == null)
			{
				RALVATIX.mGooglePlay = new GPGooglePlay((Activity)RALVATIX.getContext());
			}
			
			RALVATIX.mGooglePlay.login(platform);
		}
		else
		{
			// For an unknown platform nothing starts and no listener callback fires; this return
			// value is the only signal.
			return -1;
		}
		
		return 0;
	}
	
	// IdP 인증이 끝나면 사용자 정보를 채우고 플랫폼 로그인(또는 계정 연동)을 요청한다.
	public static void loginPlatform(int platform, String uid, String email)
	{
		GPUser user = RALVATIX.getUser();
		
		// Becomes an empty string when no provider maps to this platform.
		user.provider = getProvider(platform);
		user.uid = uid == null ? "" : uid;
		user.email = email == null ? "" : email;
		
		RALVATIX.setPlatformType(platform);
		// Stored as "platformtype"; reading it back gives -1 if it was never stored.
		GPUtil.setCacheDataInt("platformtype", platform);
		
		GPLog.pushLog("[GPManager] loginPlatform - " + user.toString());
		
		GPPlatformAPI.login(null);
	}
	
	// 플랫폼 타입에 해당하는 숫자 프로바이더 값을 반환한다. (getPlatformTypeForProvider의 역)
	private static String getProvider(int platform)
	{
		// Providers are tried in this order and the first match wins, so a platform that two
		// providers map to gets the earlier one.
		for(String provider : new String[] { "1", "3", "4", "5" })
		{
			if(RALVATIX.getPlatformTypeForProvider(provider) == platform)
			{
				return provider;
			}
		}
		
		return "";
	}
	
	public static void excuteLoginEvent(String result)
	{
		GPLog.pushLog("[GPManager] excuteLoginEvent");
		
		int code;
		
		try
		{
			// Invalid JSON or a missing "code" key is reported as didFailedLogin(-1), without a
			// didReceivedResponseCode call.
			code = new JSONObject(result).getInt("code");
		}
		catch(JSONException e)
		{
			RALVATIX.getMainListener().didFailedLogin(-1);
			
			return;
		}
		
		// The host always gets the raw code before success or failure; for example, code 3 gives
		// didReceivedResponseCode(3) and then didFailedLogin(3).
		RALVATIX.getMainListener().didReceivedResponseCode(code);
		
		if(code != 0)
		{
			RALVATIX.getMainListener().didFailedLogin(code);
			
			return;
		}
		
		// A login made to link an account leaves cachedProvider unchanged.
		if(RALVATIX.isLoginLink)
		{
			RALVATIX.getMainListener().didFinishedLoginForLink();
		}
		else
		{
			GPUser user = RALVATIX.getUser();
			user.cachedProvider = user.provider;
			
			RALVATIX.getMainListener().didFinishedLogin();
		}
	}
	
	public static boolean logout()
	{
		// The IdP session to end is chosen from the stored platform type; device login (1000) has
		// none, and GPPlatformAPI.logout runs for every type.
		int platformType = RALVATIX.getPlatformType();
		
		if(platformType == 0)
		{
			GPFacebook.logout();
		}
		else if((platformType == 1 || platformType == 1001) && RALVATIX.mGooglePlay != null)
		{
			RALVATIX.mGooglePlay.signOut();
		}
		
		GPPlatformAPI.logout(null);
		
		// Always returns true; the outcome of the platform logout is not reflected here.
		return true;
	}
	
	/////////////////////////////
	// Banner
	/////////////////////////////
	
	public static void showBanner(final String placement)
	{
		GPPlatformAPI.requestBanner(placement, new RALVATIX.GPCommonResopnseMessageListener()
		{
			@Override
			public void didReceivedResponse(String result, String pCode)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					JSONArray list = json.optJSONArray("list");
					
					// A non-zero code, or a missing or empty list, ends the banner flow at once;
					// otherwise only the first promotion in the list is used.
					if(json.getInt("code") != 0 || list == null || list.length() <= 0)
					{
						RALVATIX.getMainListener().didFinishedBanner(placement);
						
						return;
					}
					
					JSONObject promotion = list.getJSONObject(0);
					
					// pmIdx and imageUrl are required, and a missing one throws and is caught
					// below; linkUrl defaults to an empty string.
					loadBanner(placement, promotion.getString("pmIdx"), promotion.getString("imageUrl"), promotion.optString("linkUrl", ""));
				}
				catch(JSONException e)
				{
					GPLog.pushLog("[showBanner] exception : " + e);
					
					RALVATIX.getMainListener().didFinishedBanner(placement);
				}
			}
		});
	}
	
	// 배너 이미지를 받아 온 뒤 메인 스레드에서 배너를 띄운다.
	private static void loadBanner(final String placement, final String pmIdx, final String imageUrl, final String linkUrl)
	{
		// The download runs on a worker thread, since network access is not allowed on the main
		// thread, and this handler brings the dialog back to the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap image = null;
				
				try
				{
					InputStream in = new URL(imageUrl).openStream();
					image = BitmapFactory.decodeStream(in);
					in.close();
				}
				catch(Exception e)
				{
					// A failed download leaves image null, which showBannerDialog turns into an
					// immediate didFinishedBanner.
					GPLog.pushLog("[showBanner] image error : " + e);
				}
				
				final Bitmap bannerImage = image;
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showBannerDialog(placement, pmIdx, bannerImage, linkUrl);
					}
				});
			}
		}).start();
	}
	
	private static void showBannerDialog(final String placement, final String pmIdx, Bitmap image, final String linkUrl)
	{
		Context context = RALVATIX.getContext();
		
		// Ends the flow without showing anything, and no banner action is sent.
		if(context == null || image == null)
		{
			RALVATIX.getMainListener().didFinishedBanner(placement);
			
			return;
		}
		
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(image);
		imageView.setAdjustViewBounds(true);
		
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(imageView).create();
		
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GPPlatformAPI.sendBannerAction(2, pmIdx, null);
				
				RALVATIX.getMainListener().didReceivedBannerLink(linkUrl);
				
				// Dismissing fires the dismiss listener, so a click gives didReceivedBannerLink
				// followed by didFinishedBanner.
				dialog.dismiss();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				RALVATIX.getMainListener().didFinishedBanner(placement);
			}
		});
		
		dialog.show();
		
		// Action 1 is sent once the dialog is shown; action 2 is sent only on a click.
		GPPlatformAPI.sendBannerAction(1, pmIdx, null);
	}
	
	/////////////////////////////
	// Support, Terms and Push
	/////////////////////////////
	
	public static void showSupportView()
	{
		GPSupport.showSupportView();
	}
	
	public static void showAgreementView()
	{
		GPSupport.showAgreementView();
	}
	
	public static void agreePushNotification(boolean isAllowed)
	{
		GPPlatformAPI.agreePushNotification(isAllowed, null);
	}
	
	public static void agreeNightPushNotification(boolean isAllowed)
	{
		GPPlatformAPI.agreeNightPushNotification(isAllowed, null);
	}
}
