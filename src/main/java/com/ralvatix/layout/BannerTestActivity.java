/*
 * Test screen with a text field and a button that passes the typed placement to
 * RALVATIX.ShowBanner. The static instance lets showAlert open a confirm dialog over this screen
 * from outside. It is set in onCreate and cleared in onDestroy only if it still points here, so
 * destroying an older screen does not drop a newer one.
 */
package com.ralvatix.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvatix.R;
import com.ralvatix.interfaces.RALVATIX;

// 입력한 placement의 배너를 띄워 보는 테스트 화면
public class BannerTestActivity extends Activity
{
	private static BannerTestActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		
		final EditText placement = new EditText(this);
		placement.setHint("placement");
		layout.addView(placement);
		
		Button show = new Button(this);
		show.setText("Show Banner");
		show.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is read at click time, so an empty field sends an empty placement.
				RALVATIX.ShowBanner(placement.getText().toString());
			}
		});
		layout.addView(show);
		
		setContentView(layout);
	}
	
	@Override
	protected void onDestroy()
	{
		if(instance == this)
		{
			instance = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * With no live screen the message is dropped without any dialog or error.
	 */
	public static void showAlert(String message)
	{
		if(instance == null)
		{
			return;
		}
		
		new AlertDialog.Builder(instance).setMessage(message).setPositiveButton(R.string.string_confirm, null).show();
	}
}
