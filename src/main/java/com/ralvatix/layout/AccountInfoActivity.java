/*
 * Builds a vertical screen with three text rows and a logout button, and keeps a static reference
 * to itself only while it is in the foreground. onResume registers the instance, raises
 * RALVATIX.isShowAccountInfoActivity, fills the rows at once and fills them again when
 * GPPlatformAPI.getAccountLinkStatus succeeds. onPause clears both. updateControls is static so
 * other SDK code can refresh the open screen, and it does nothing while no instance is registered.
 */
package com.ralvatix.layout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatix.core.GPUser;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;

// 현재 계정의 플랫폼, 유저 키, 연동된 계정을 보여 주는 고객 지원 화면
public class AccountInfoActivity extends Activity
{
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this screen is visible;
	 * updateControls reads it.
	 */
	private static AccountInfoActivity instance = null;
	
	private TextView platformView;
	private TextView userKeyView;
	private TextView linkView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		
		platformView = new TextView(this);
		userKeyView = new TextView(this);
		linkView = new TextView(this);
		layout.addView(platformView);
		layout.addView(userKeyView);
		layout.addView(linkView);
		
		Button logout = new Button(this);
		logout.setText("로그아웃");
		logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Logout does not finish this screen. The open screen keeps its rows and shows new
				// values only through a later updateControls call.
				RALVATIX.Logout();
			}
		});
		layout.addView(logout);
		
		setContentView(layout);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The instance must be registered before updateControls runs; with instance still null
		// that call returns without filling the rows.
		instance = this;
		RALVATIX.isShowAccountInfoActivity = true;
		
		updateControls();
		
		// 연동 상태를 받아 오면 화면을 갱신한다.
		GPPlatformAPI.getAccountLinkStatus(new RALVATIX.GPCommonListener()
		{
			@Override
			public void didSuccessed()
			{
				updateControls();
			}
			
			// A failure leaves the rows as the earlier updateControls call filled them.
			@Override
			public void didFailed()
			{
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		// Clearing the instance before super.onPause means a late getAccountLinkStatus callback
		// finds no instance and skips the update.
		RALVATIX.isShowAccountInfoActivity = false;
		instance = null;
		
		super.onPause();
	}
	
	public static void updateControls()
	{
		if(instance == null)
		{
			return;
		}
		
		GPUser user = RALVATIX.getUser();
		
		instance.platformView.setText("Platform : " + RALVATIX.getPlatformName());
		// Every row is rebuilt from the current GPUser on each call, so values changed by a link
		// or a logout appear without recreating the views.
		instance.userKeyView.setText("User Key : " + user.platformUID);
		instance.linkView.setText("Facebook : " + user.facebookID + " " + user.facebookEmail
				+ "\nGoogle Play : " + user.googlePlayID + " " + user.googlePlayEmail
				+ "\nGoogle Plus : " + user.googlePlusID + " " + user.googlePlusEmail);
	}
}
