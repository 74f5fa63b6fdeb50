/*
 * Stand-in for the Xiaomi game-centre SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Log-in answers with a user, a payment answers unpaid (failed)
 * unless a test set standin.StandIn.paid.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import standin.StandIn;

public class MiCommplatform {

	private static MiCommplatform sInstance;

	public static void Init(Context context, MiAppInfo info) {
		sInstance = new MiCommplatform();
	}

	public static MiCommplatform getInstance() {
		return sInstance;
	}

	public void miLogin(Activity activity, final OnLoginProcessListener listener) {
		// Always answers code 0 with a new token from StandIn.issueToken and shows no sign-in
		// page, where the real SDK asks the player.
		StandIn.post(() -> listener.finishLoginProcess(0, new MiAccountInfo(StandIn.USER_ID, StandIn.issueToken())));
	}

	public void miUniPay(Activity activity, MiBuyInfo info, final OnPayProcessListener listener) {
		StandIn.post(() -> listener.finishPayProcess(StandIn.paid ? 0 : -18003));
	}
}
