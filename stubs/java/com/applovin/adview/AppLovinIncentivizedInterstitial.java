/*
 * Stand-in for the AppLovin ads SDK (com.applovin), an ad service that can't be had here. Its
 * rewarded video is always filled after a preload and is watched to the end when shown.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A rewarded video: preload loads one ad (answered on the main thread), show plays it through to
 * the end and grants the reward that the stand-in's ad account sets per video (REWARD_AMOUNT).
 */
public class AppLovinIncentivizedInterstitial {

	/** The reward per watched video, as an ad account would set it. */
	public static final String REWARD_AMOUNT = "10";

	/** The error code of a load before the SDK was initialized. */
	public static final int SDK_DISABLED = -22;

	private final Handler main = new Handler(Looper.getMainLooper());
	private AppLovinAd loaded;
	private long nextId = 1;

	private AppLovinIncentivizedInterstitial() {
	}

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	/**
	 * Always fills once the SDK flag is set, with none of the network or no-fill failures the real
	 * SDK can report.
	 */
	public void preload(final AppLovinAdLoadListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!AppLovinSdk.isInitialized()) {
					if (listener != null) {
						listener.failedToReceiveAd(SDK_DISABLED);
					}
					return;
				}
				if (loaded == null) {
					loaded = new AppLovinAd(nextId++);
				}
				if (listener != null) {
					listener.adReceived(loaded);
				}
			}
		});
	}

	public boolean isAdReadyToDisplay() {
		return loaded != null;
	}

	/**
	 * Shows no video: every callback fires at once on the main thread and the reward is always
	 * verified, while the activity and click listener are ignored, unlike the real SDK.
	 */
	public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener,
			AppLovinAdClickListener clickListener) {
		final AppLovinAd ad = loaded;
		if (ad == null) {
			return;
		}
		loaded = null;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (displayListener != null) {
					displayListener.adDisplayed(ad);
				}
				if (playbackListener != null) {
					playbackListener.videoPlaybackBegan(ad);
				}
				if (rewardListener != null) {
					Map<String, String> response = new HashMap<String, String>();
					response.put("currency", "reward");
					response.put("amount", REWARD_AMOUNT);
					rewardListener.userRewardVerified(ad, response);
				}
				if (playbackListener != null) {
					playbackListener.videoPlaybackEnded(ad, 100.0, true);
				}
				if (displayListener != null) {
					displayListener.adHidden(ad);
				}
			}
		});
	}
}
