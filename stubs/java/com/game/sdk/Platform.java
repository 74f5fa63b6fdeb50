/*
 * Stand-in for the GuaiMao game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Log-in answers with a user, a purchase answers unpaid (failed) unless
 * a test set standin.StandIn.paid.
 */
package com.game.sdk;

import android.app.Activity;
import android.content.res.Configuration;

import com.game.sdk.bean.Purchase;
import com.game.sdk.bean.User;
import com.game.sdk.callback.LoginCallback;
import com.game.sdk.callback.PurchaseCallback;

import standin.StandIn;

public class Platform {

	private static final Platform INSTANCE = new Platform();

	public static Platform getInstance() {
		return INSTANCE;
	}

	public void initPlatform(Activity activity, String appId) {
	}

	public void login(Activity activity, final LoginCallback callback) {
		StandIn.post(() -> callback.loginSuccess(new User(StandIn.issueToken())));
	}

	public void purchase(Activity activity, final Purchase purchase, final PurchaseCallback callback) {
		StandIn.post(() -> {
			if (StandIn.paid) {
				callback.onSuccess("gm-" + System.currentTimeMillis(), purchase);
			} else {
				callback.onFail("unpaid");
			}
		});
	}

	public void floatResume(Activity activity) {
	}

	public void floatPause() {
	}

	public void floatDestroy() {
	}

	public void floatConfigurationChanged(Configuration config) {
	}
}
