/*
 * Stand-in for the AppLovin ads SDK (com.applovin), an ad service that can't be had here. Its
 * rewarded video is always filled after a preload and is watched to the end when shown.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
	void videoPlaybackBegan(AppLovinAd ad);

	void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
