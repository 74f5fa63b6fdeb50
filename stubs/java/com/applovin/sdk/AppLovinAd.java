/*
 * Stand-in for the AppLovin ads SDK (com.applovin), an ad service that can't be had here. Its
 * rewarded video is always filled after a preload and is watched to the end when shown.
 */
package com.applovin.sdk;

/** One ad that was loaded; the stand-in's ads are rewarded videos of interstitial size. */
public class AppLovinAd {

	private final long id;

	public AppLovinAd(long id) {
		this.id = id;
	}

	public long getAdIdNumber() {
		return id;
	}

	/**
	 * The same text for every ad, unlike the real SDK's varying ad types.
	 */
	public String getType() {
		return "INCENTIVIZED";
	}

	public String getSize() {
		return "INTERSTITIAL";
	}
}
