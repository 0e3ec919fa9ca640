/*
 * Writes debug and info messages to logcat, under a caller's tag or the app's fixed tag.
 */
package com.brivetor.utility;

import android.util.Log;

/**
 * The app's logging, through android.util.Log.
 */
public class LogUtility
{
	private static final String TAG = "brivetor";

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logMessage(String msg) {
		Log.d(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}
}
