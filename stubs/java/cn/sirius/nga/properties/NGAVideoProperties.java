/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga.properties;

import android.app.Activity;

public class NGAVideoProperties extends NGAProperties {
	public NGAVideoProperties(Activity activity, String appId, String posId) {
		super(activity, appId, posId);
	}

	public void setListener(NGAVideoListener listener) {
		this.listener = listener;
	}

	@Override
	public NGAdController createController() {
		standin.StandIn.post(((NGAVideoListener) listener)::onPreloadAd);
		return new NGAVideoController(this);
	}
}
