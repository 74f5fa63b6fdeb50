/*
 * Stand-in for the AppLovin ads SDK (com.applovin), an ad service that can't be had here. Its
 * rewarded video is always filled after a preload and is watched to the end when shown.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	private static boolean initialized;

	/**
	 * Only sets a flag, unlike the real SDK's own asynchronous setup.
	 */
	public static void initializeSdk(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
