/*
 * Stand-in for the UC NGA ad SDK (ad service; not part of this project): only the members the game
 * calls. attach() hands the ad's controller to the listener; showing it puts a plain "ad" view on
 * the activity, and a video plays through at once (onShowAd, onCompletedAd, onCloseAd).
 */
package cn.sirius.nga;

public class NGASDKFactory {

	private static final NGASDK SDK = new NGASDK();

	public static NGASDK getNGASDK() {
		return SDK;
	}
}
