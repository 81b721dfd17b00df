// Stand-in for Google Play services (a sign-in service, not rebuilt): only what GPGooglePlay calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_FAILED = 17;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		// Decided by the error code here, while the real one is true when the result carries a
		// PendingIntent.
		return errorCode == SIGN_IN_REQUIRED;
	}

	/** Starts the consent screen for result; the next connection after it counts as consented. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		GoogleApiClient.resolutionStarted = true;
		activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
	}
}
