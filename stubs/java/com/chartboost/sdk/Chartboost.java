/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk), an ad service that can't be had here. A
 * rewarded video caches once the session has started and is watched to the end when shown.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's static entry: a session starts with startWithAppId; cached videos are kept per
 * location; events reach the delegate on the main thread. The reward per video is what the
 * stand-in's ad account sets (REWARD).
 */
public class Chartboost {

	/** The reward per completed video, as an ad account would set it. */
	public static final int REWARD = 10;

	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final Set<String> cached = new HashSet<String>();
	private static boolean started;
	private static ChartboostDelegate delegate;
	private static CBLogging.Level loggingLevel = CBLogging.Level.INTEGRATION;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		started = true;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		loggingLevel = level;
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	/** True when a shown ad took the back press; the stand-in's videos close by themselves. */
	public static boolean onBackPressed() {
		return false;
	}

	public static void cacheRewardedVideo(final String location) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					if (delegate != null) {
						delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
					}
					return;
				}
				cached.add(location);
				if (delegate != null) {
					delegate.didCacheRewardedVideo(location);
				}
			}
		});
	}

	public static boolean hasRewardedVideo(String location) {
		return cached.contains(location);
	}

	public static void showRewardedVideo(final String location) {
		if (!cached.remove(location)) {
			return;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null && !delegate.shouldDisplayRewardedVideo(location)) {
					return;
				}
				if (delegate != null) {
					delegate.willDisplayVideo(location);
					delegate.didDisplayRewardedVideo(location);
					delegate.didCompleteRewardedVideo(location, REWARD);
					delegate.didCloseRewardedVideo(location);
					delegate.didDismissRewardedVideo(location);
				}
			}
		});
	}
}
