/*
 * Thin wrapper over android.util.Log. The public static loggable flag is shared by every tag, so
 * one assignment turns verbose and debug output on or off everywhere. The short names v, d and e
 * only forward to the long ones, so behaviour changed in verbose, debug or error covers both
 * spellings.
 */
package com.elmetia.util;

import android.util.Log;

/** The SDK's log: verbose/debug go out only while loggable is set, errors always. */
public class Logger {
	public static boolean loggable = false;

	public static void verbose(String tag, String msg) {
		// String.valueOf writes a null message as the text "null".
		if (loggable) Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		verbose(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (loggable) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}

	public static void e(String tag, String msg, Throwable e) {
		error(tag, msg, e);
	}
}
