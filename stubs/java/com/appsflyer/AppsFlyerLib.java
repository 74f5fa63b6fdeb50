/*
 * Stand-in for the AppsFlyer analytics SDK (com.appsflyer), which can't be had here: it logs each
 * tracked event and sends nothing.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	private String appUserId;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	/** The customer user id the app gave the SDK; none is given, so null. */
	public String getAppUserId() {
		return appUserId;
	}

	/**
	 * Only logs; the real SDK sends the event to AppsFlyer.
	 */
	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", "event " + eventName + " " + eventValues);
	}
}
