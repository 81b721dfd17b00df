/*
 * Sends every SDK log line to logcat at debug level under one fixed tag.
 */
package com.ralvatix.interfaces;

import android.util.Log;

public class GPLog
{
	private static final String TAG = "RALVATIX";
	
	public static void pushLog(String message)
	{
		Log.d(TAG, message);
	}
}
