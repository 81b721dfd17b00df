/*
 * Static entry points for the support screen and the terms dialog. showAgreementView raises
 * RALVATIX.isShowAgreemnet, fetches the term URLs and shows the dialog whether or not the fetch
 * succeeded. The agree button stores the night-push choice in isAgreedNightPush and sends it with
 * GPPlatformAPI.agreeTerms. Only when a response comes back does it lower the flag and report to
 * the main listener. agreementDialog is the one shared reference used to avoid showing two dialogs
 * at once.
 */
package com.ralvatix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.layout.AccountInfoActivity;

public class GPSupport
{
	public static boolean isAgreedNightPush	= false;
	/**
	 * Read when the dialog is built, so changes made after it is shown do not update its links.
	 */
	public static String termUrl1			= "";
	public static String termUrl2			= "";
	
	/**
	 * Keeps the last dialog even after it is dismissed. The checks use isShowing, so a dismissed
	 * dialog does not block a new one.
	 */
	private static AlertDialog agreementDialog = null;
	
	public static void showSupportView()
	{
		Context context = RALVATIX.getContext();
		
		if(context == null)
		{
			return;
		}
		
		context.startActivity(new Intent(context, AccountInfoActivity.class));
	}
	
	// 이용약관 동의창을 띄운다. 이미 떠 있으면 다시 띄우지 않는다.
	public static void showAgreementView()
	{
		if(agreementDialog != null && agreementDialog.isShowing())
		{
			return;
		}
		
		// Raised before the fetch and lowered only when agreeTerms replies, so it stays true while
		// the dialog is lost or the request is pending. PushBannerTest relies on onCRResume
		// showing the dialog again in that state.
		RALVATIX.isShowAgreemnet = true;
		
		GPPlatformAPI.getTermsUrls(new RALVATIX.GPCommonListener()
		{
			@Override
			public void didSuccessed()
			{
				showAgreementDialog();
			}
			
			@Override
			public void didFailed()
			{
				// A failed fetch still shows the dialog, using whatever URLs the fields already
				// held.
				showAgreementDialog();
			}
		});
	}
	
	private static void showAgreementDialog()
	{
		final Context context = RALVATIX.getContext();
		
		// Checked again here because two showAgreementView calls can both pass the first check
		// before either callback builds a dialog.
		if(context == null || (agreementDialog != null && agreementDialog.isShowing()))
		{
			return;
		}
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		
		layout.addView(linkView(context, termUrl1, "이용약관"));
		layout.addView(linkView(context, termUrl2, "개인정보 처리방침"));
		
		final CheckBox nightPush = new CheckBox(context);
		nightPush.setText("야간 푸시 알림 수신에 동의합니다. (21시 ~ 08시)");
		layout.addView(nightPush);
		
		Button agree = new Button(context);
		agree.setText("동의");
		layout.addView(agree);
		
		// The dialog cannot be cancelled, so back presses and outside taps do not close it; only
		// the agree button dismisses it.
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("이용약관 동의").setView(layout).setCancelable(false).create();
		agreementDialog = dialog;
		
		agree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The choice is captured once, so the callback reports the same value that was
				// sent.
				final boolean isNightPush = nightPush.isChecked();
				
				isAgreedNightPush = isNightPush;
				
				// The dialog is dismissed before the request; isShowAgreemnet stays true until the
				// response arrives.
				dialog.dismiss();
				
				GPPlatformAPI.agreeTerms(isNightPush, new RALVATIX.GPCommonResopnseListener()
				{
					@Override
					public void didReceivedResponse(String result)
					{
						GPLog.pushLog("[GPSupport] agreeTerms : " + result);
						
						// The flag is lowered on any response, because the result string is only
						// logged and never checked.
						RALVATIX.isShowAgreemnet = false;
						
						if(isNightPush)
						{
							RALVATIX.getMainListener().didAgreedTermsAndNightPush();
						}
						else
						{
							RALVATIX.getMainListener().didAgreedTerms();
						}
					}
				});
			}
		});
		
		dialog.show();
	}
	
	private static TextView linkView(Context context, String url, String title)
	{
		TextView view = new TextView(context);
		view.setText(Html.fromHtml("<a href=\"" + url + "\">" + title + "</a>"));
		// Without LinkMovementMethod the anchor is drawn as a link but does not respond to taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setPadding(0, 10, 0, 10);
		
		return view;
	}
}
