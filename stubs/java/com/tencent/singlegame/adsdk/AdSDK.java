/*
 * Stand-in for the Tencent single-game video ad SDK (ad service; not part of this project): only the
 * members the game calls. It shows no ads; each call is logged.
 */
package com.tencent.singlegame.adsdk;

import android.app.Activity;
import android.util.Log;

public class AdSDK {

	private static void log(String s) {
		Log.d("AdSDK", s);
	}

	public static void init(Activity activity, String version, String channel, int orientation) { log("init"); }
	public static void setLoginData(String type, String appId, String openId, int platform) { log("login " + type + " " + openId); }
	public static void setResumed() { log("resumed"); }
	public static void setPaused() { log("paused"); }
	public static void uninit() { log("uninit"); }
	public static void showPauseAdView() { log("pause ad"); }
	public static void showStartAdView() { log("start ad"); }
}
