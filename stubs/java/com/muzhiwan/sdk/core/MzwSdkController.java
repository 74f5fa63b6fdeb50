/*
 * Stand-in for the Muzhiwan game SDK (sign-in service; not part of this project): only the members
 * the game calls. Log-in answers code 1 with an access token that the user-API stand-in
 * (standin.AccountServer) knows.
 */
package com.muzhiwan.sdk.core;

import android.app.Activity;

import com.muzhiwan.sdk.core.callback.MzwInitCallback;
import com.muzhiwan.sdk.core.callback.MzwLoignCallback;

import standin.StandIn;

public class MzwSdkController {

	private static final MzwSdkController INSTANCE = new MzwSdkController();

	public static MzwSdkController getInstance() {
		return INSTANCE;
	}

	public void init(Activity activity, int orientation, final MzwInitCallback callback) {
		StandIn.post(() -> callback.onResult(1, "init ok"));
	}

	public void doLogin(final MzwLoignCallback callback) {
		StandIn.post(() -> callback.onResult(1, StandIn.issueToken()));
	}

	public void doLogout() {
	}

	public void destory() {
	}
}
