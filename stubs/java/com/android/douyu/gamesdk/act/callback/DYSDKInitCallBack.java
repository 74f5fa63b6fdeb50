/*
 * Stand-in for the DouYu game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Its log-in and pay pages are DouyuActivity, which answers the game
 * through onActivityResult: log-in with a user session, a payment unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.android.douyu.gamesdk.act.callback;

public interface DYSDKInitCallBack {
	void onSuccess();

	void onFailed();
}
