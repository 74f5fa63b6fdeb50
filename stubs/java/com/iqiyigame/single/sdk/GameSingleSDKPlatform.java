/*
 * Stand-in for the iQiyi single-game SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Init succeeds, exit asks the player, a payment answers unpaid
 * unless a test set standin.StandIn.paid.
 */
package com.iqiyigame.single.sdk;

import android.app.Activity;

import standin.StandIn;

public class GameSingleSDKPlatform {

	private static final GameSingleSDKPlatform INSTANCE = new GameSingleSDKPlatform();

	public static GameSingleSDKPlatform getInstance() {
		return INSTANCE;
	}

	public void initSDK(Activity activity, String gameId, final SDKInitListener listener) {
		StandIn.post(listener::onSuccess);
	}

	public void exitGame(Activity activity, final SDKExitCallback callback) {
		StandIn.askExit(activity, callback::onSuccess, callback::onFail);
	}

	public void payment(Activity activity, final int money, final String developerInfo, final SDKPayCallback callback) {
		StandIn.post(() -> {
			if (StandIn.paid) {
				callback.onSuccess("iqiyi-" + System.currentTimeMillis(), money, developerInfo);
			} else {
				callback.onFail(developerInfo, "unpaid");
			}
		});
	}
}
