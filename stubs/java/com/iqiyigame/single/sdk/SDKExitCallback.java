/*
 * Stand-in for the iQiyi single-game SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Init succeeds, exit asks the player, a payment answers unpaid
 * unless a test set standin.StandIn.paid.
 */
package com.iqiyigame.single.sdk;

public interface SDKExitCallback {
	void onSuccess();

	void onFail();
}
