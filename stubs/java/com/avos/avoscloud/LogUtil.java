/*
 * Stand-in for LeanCloud's LogUtil (com.avos.avoscloud), which the game and the channel wrappers use
 * as a plain logger: it writes to Android's log.
 */
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {

	public static class log {
		private static final String TAG = "avoscloud";

		public static void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		public static void e(String msg) {
			Log.e(TAG, msg);
		}
	}
}
