/*
 * Thin static wrappers that send debug and error messages to the Android log.
 */
package com.pritatix.sdk.util;

import android.util.Log;

public class BaseUtil {

	public static void logDebugMsg(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logErrorMsg(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
