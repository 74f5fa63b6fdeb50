/*
 * Writes debug traces of request steps through Logger. A static switch turns tracing on or off,
 * and an optional tag limits it to urls starting with that tag.
 */
package com.elmetia.cache;

import com.elmetia.util.Logger;

/** Traces the steps of requests while logging is on; with a tag set, only urls starting with it. */
public class NetLog {
	static boolean enabled;
	static String logTag;

	public static void enableLogging() {
		enabled = true;
	}

	public static void disableLogging() {
		enabled = false;
	}

	public static void setLogTag(String tag) {
		logTag = tag;
	}

	public static void logRequest(Request request, String step) {
		logRequest(request, step, null);
	}

	public static void logRequest(Request request, String step, String detail) {
		if (!enabled || request == null) return;
		if (logTag != null && (request.url == null || !request.url.startsWith(logTag))) return;
		// Produces lines such as "[send]tag=3,url=...", with ",detail" added only when a detail is
		// given.
		Logger.debug("KTNet", "[" + step + "]tag=" + request.tag + ",url=" + request.url + (detail == null ? "" : "," + detail));
	}
}
