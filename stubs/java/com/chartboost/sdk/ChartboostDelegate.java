/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk), an ad service that can't be had here. A
 * rewarded video caches once the session has started and is watched to the end when shown.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** The app's listener; each event it doesn't override is ignored. */
public abstract class ChartboostDelegate {

	public boolean shouldDisplayRewardedVideo(String location) {
		return true;
	}

	public void willDisplayVideo(String location) {
	}

	public void didDisplayRewardedVideo(String location) {
	}

	public void didCacheRewardedVideo(String location) {
	}

	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
	}

	public void didDismissRewardedVideo(String location) {
	}

	public void didCloseRewardedVideo(String location) {
	}

	public void didClickRewardedVideo(String location) {
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}

	public void didFailToRecordClick(String uri, CBError.CBClickError error) {
	}
}
