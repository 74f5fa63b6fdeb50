/*
 * Small shared helpers for the account pages and list rows: the manifest log-in type, the password
 * length check with its toast, text for counts and for relative and remaining times, and a global
 * half-second throttle for taps.
 */
package com.elmetia.common;

import android.content.Context;

import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;

/** Small helpers of the account pages. */
public class Tools {
	public static final int PASSWORD_MIN = 6;
	public static final int PASSWORD_MAX = 18;

	/**
	 * The log-in type the game fixes in its manifest (meta-data ELMETIA_LOGINTYPE), or null when it
	 * fixes none; with one, the log-in starts on the landing page and not on the saved accounts.
	 */
	public static String getLoginType() {
		Context context = SdkCore.getCurrentContext();
		// Without a current context there is no manifest to read, so this returns null as if no
		// type were fixed.
		return context == null ? null : DeviceUtils.getMetaDataOrNull(context, "ELMETIA_LOGINTYPE");
	}

	/** Whether the password has 6 to 18 characters; if not, says so in a toast. */
	public static boolean checkPasswordRule(Context context, String password) {
		// A null password counts as length 0 and so fails.
		int n = password == null ? 0 : password.length();
		if (n >= PASSWORD_MIN && n <= PASSWORD_MAX) {
			return true;
		}
		// The rule text is filled in with 6 and 18, so the toast shows the real limits.
		AppUtils.showToast(AppUtils.formatWithArgs(context.getString(R.string.kt_rule_password),
				new Object[] { Integer.valueOf(PASSWORD_MIN), Integer.valueOf(PASSWORD_MAX) }));
		return false;
	}

	/** A count as rows show it: 999, 1.2K, 3.4M. */
	public static String formatCount(int count) {
		// One decimal of the unit, e.g. 1500 gives "1.5K" and 2500000 gives "2.5M"; counts under
		// 1000 print as they are.
		if (count >= 1000000) return String.format(java.util.Locale.US, "%.1fM", count / 1000000f);
		if (count >= 1000) return String.format(java.util.Locale.US, "%.1fK", count / 1000f);
		return String.valueOf(count);
	}

	/** A time (milliseconds) as "5 minutes ago", "yesterday", or its date (with the time of day when asked). */
	public static String formatRelativeTime(Context context, long timeMs, boolean withTime) {
		long now = System.currentTimeMillis();
		// Within a week before or after now, the text is relative with minute precision; beyond
		// that, it is an absolute date, with the time of day added when withTime is set.
		if (Math.abs(now - timeMs) < android.text.format.DateUtils.WEEK_IN_MILLIS) {
			return String.valueOf(android.text.format.DateUtils.getRelativeTimeSpanString(timeMs, now,
					android.text.format.DateUtils.MINUTE_IN_MILLIS));
		}
		int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | (withTime ? android.text.format.DateUtils.FORMAT_SHOW_TIME : 0);
		return android.text.format.DateUtils.formatDateTime(context, timeMs, flags);
	}

	/** A remaining time (seconds) as "2d 3h 5m", or null when it is negative. */
	public static String formatRemainingTime(long seconds) {
		if (seconds < 0) return null;
		// Example: 183900 s gives d 2, 11100 s left so h 3, and 300 s past the hour so m 5, which
		// is "2d 3h 5m"; zero parts are dropped from the front only.
		long d = seconds / 86400, h = seconds % 86400 / 3600, m = seconds % 3600 / 60;
		return d > 0 ? d + "d " + h + "h " + m + "m" : h > 0 ? h + "h " + m + "m" : m + "m";
	}

	/**
	 * Uptime in ms of the last tap that got through.
	 */
	static long lastTap;

	/** Whether a tap comes within half a second of the one before (and so is let go). */
	public static synchronized boolean isThrottled() {
		long now = android.os.SystemClock.uptimeMillis();
		// Uptime does not follow wall-clock changes, and only taps that get through move lastTap;
		// for taps at 0, 400 and 800 ms, the one at 400 is throttled and the one at 800 passes.
		boolean throttled = now - lastTap < 500;
		if (!throttled) lastTap = now;
		return throttled;
	}
}
