/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga;

import cn.sirius.nga.properties.NGAProperties;

public class NGASDK {

	public void attach(final NGAProperties properties) {
		standin.StandIn.post(() -> properties.getListener().onGetAdController(properties.createController()));
	}
}
