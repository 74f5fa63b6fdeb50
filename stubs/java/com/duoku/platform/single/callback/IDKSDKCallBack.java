/*
 * Stand-in for the Baidu (Duoku) single-game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Init and log-in answer with a user, the exit page asks
 * the player, the pay centre answers unpaid unless a test set standin.StandIn.paid.
 */
package com.duoku.platform.single.callback;

public interface IDKSDKCallBack {
	void onResponse(String paramString);
}
