/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga.properties;

import android.app.Activity;

public abstract class NGAProperties {
	final Activity activity;
	final String appId, posId;
	NGAdListener listener;

	NGAProperties(Activity activity, String appId, String posId) {
		this.activity = activity;
		this.appId = appId;
		this.posId = posId;
	}

	public NGAdListener getListener() {
		return listener;
	}

	public abstract NGAdController createController();
}
