/*
 * Stand-in for the Kupai Upay billing SDK (billing service; not part of this project): only the
 * members the game calls, which end the SDK's session.
 */
package com.upay.billing.sdk;

import android.util.Log;

public class Upay {

	private static Upay sInstance;
	private final String mAppId;

	private Upay(String appId) {
		mAppId = appId;
	}

	public static synchronized Upay getInstance(String appId) {
		if (sInstance == null) {
			sInstance = new Upay(appId);
		}
		return sInstance;
	}

	public void exit() {
		Log.d("Upay", "exit " + mAppId);
		sInstance = null;
	}
}
