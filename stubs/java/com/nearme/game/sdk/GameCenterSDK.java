/*
 * Stand-in for the OPPO (nearme) game-centre SDK (sign-in service; not part of this project): only
 * the lifecycle members the game calls.
 */
package com.nearme.game.sdk;

import android.app.Activity;

public class GameCenterSDK {

	private static final GameCenterSDK INSTANCE = new GameCenterSDK();

	public static GameCenterSDK getInstance() {
		return INSTANCE;
	}

	public void onResume(Activity activity) {
	}

	public void onPause() {
	}
}
