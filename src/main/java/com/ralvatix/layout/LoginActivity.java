/*
 * Shows one button per entry of PLATFORMS. A tap closes the screen and starts login for the
 * matching platform type. Leaving with the back button instead reports a login failure with -2 to
 * the main listener.
 */
package com.ralvatix.layout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvatix.interfaces.RALVATIX;

// 플랫폼별 로그인 버튼을 보여 주는 로그인 화면
public class LoginActivity extends Activity
{
	/**
	 * Button order follows this array, and RALVATIX.getPlatformType maps each label to the type
	 * that is passed to Login.
	 */
	private static final String[] PLATFORMS = { "Guest", "Facebook", "Google Play", "Google Plus" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		
		for(final String platformName : PLATFORMS)
		{
			Button button = new Button(this);
			button.setText(platformName);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The screen is closed on every tap, whether or not the login that follows
					// succeeds.
					finish();
					
					RALVATIX.Login(RALVATIX.getPlatformType(platformName));
				}
			});
			layout.addView(button);
		}
		
		setContentView(layout);
	}
	
	@Override
	public void onBackPressed()
	{
		// Only the back button reports -2; leaving through a platform button never calls
		// didFailedLogin here.
		super.onBackPressed();
		
		// 로그인하지 않고 닫은 경우
		RALVATIX.getMainListener().didFailedLogin(-2);
	}
}
