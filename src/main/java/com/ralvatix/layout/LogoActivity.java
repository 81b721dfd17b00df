/*
 * Shows the logo drawable centered on a white frame. After LOGO_DURATION_MS it finishes itself and
 * tells the main listener through didFinishedShowLogo. No user input ends it earlier, and the
 * delay is posted on the main looper.
 */
package com.ralvatix.layout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvatix.R;
import com.ralvatix.interfaces.RALVATIX;

// 로고를 잠시 보여 준 뒤 닫는 화면
public class LogoActivity extends Activity
{
	/**
	 * Two seconds, in milliseconds. PushBannerTest advances the main looper by exactly this amount
	 * to reach the callback.
	 */
	public static final long LOGO_DURATION_MS = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.logo);
		layout.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		setContentView(layout);
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// finish comes first, so the listener is told only after the screen has started
				// closing.
				finish();
				
				RALVATIX.getMainListener().didFinishedShowLogo();
			}
		}, LOGO_DURATION_MS);
	}
}
