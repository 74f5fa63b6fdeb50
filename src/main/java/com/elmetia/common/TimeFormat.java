/*
 * Formats times as text: durations for players, month-day-time in the device's style, and stamps
 * for file names.
 */
package com.elmetia.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {
	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(long ms) {
		// Negative input counts as 0; for example 3725000 ms is 3725 s, which gives h 1, m 2, sec
		// 5 and "1:02:05", while 65000 ms gives "1:05".
		long s = Math.max(0, ms) / 1000;
		long h = s / 3600, m = s / 60 % 60, sec = s % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec) : String.format(Locale.US, "%d:%02d", m, sec);
	}

	/** Month, day and time in the device's format, e.g. "Dec 14 21:04". */
	public static String formatMonthDayTime(Context context, Date date) {
		// The skeleton follows the device's 12- or 24-hour setting, and getBestDateTimePattern
		// orders and punctuates it for the default locale.
		String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
				DateFormat.is24HourFormat(context) ? "MMMdHHmm" : "MMMdhmma");
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** A time stamp for file names, e.g. "20261214_210400". */
	public static String formatShortTimestamp(Context context, Date date) {
		// Locale.US keeps the digits ASCII whatever the device language.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
	}
}
