/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga.properties;

import android.view.Gravity;

public class NGABannerController extends NGAdController {
	NGABannerController(NGAProperties properties) {
		super(properties);
	}

	public void showAd() {
		show(Gravity.BOTTOM);
	}
}
