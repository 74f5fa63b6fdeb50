/*
 * Defines the interface the channel layer uses to report results to the game. ChannelSdkBase sends
 * login, logout, pay and quit outcomes through it, from its main-thread handler and its request
 * replies.
 */
package com.pritatix.sdk.callback;

import android.os.Bundle;

/**
 * How the channel layer hands its results to the game. Every method is called on the main thread.
 * code is one of CODE_SUCCESS, CODE_FAIL or CODE_CANCEL.
 */
public interface IPritaTixCallback {

	/**
	 * Only zero is a success. Failure and cancel are both negative.
	 */
	int CODE_SUCCESS = 0;
	int CODE_FAIL = -1;
	int CODE_CANCEL = -2;

	/** On success data holds the verified channel "userId". */
	void onLoginResult(int code, String msg, Bundle data);

	/**
	 * On failure, msg carries the channel's memo. On success it is empty.
	 */
	void onLogoutResult(int code, String msg);

	/** On success data holds the order id "pritatixNo". */
	void onPayResult(int code, String msg, Bundle data);

	/** Called with CODE_SUCCESS once the player has confirmed leaving the game. */
	void onQuitResult(int code);
}
