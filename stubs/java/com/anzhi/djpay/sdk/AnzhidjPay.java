/*
 * Stand-in for the Anzhi payment SDK (billing service; not part of this project): only the members
 * the game calls. A payment answers unpaid unless a test set standin.StandIn.paid.
 */
package com.anzhi.djpay.sdk;

import android.app.Activity;

import com.anzhi.djpay.sdk.inter.AnzhiDjCallback;
import com.anzhi.djpay.sdk.item.CPDJInfo;

import standin.StandIn;

public class AnzhidjPay {

	private static final AnzhidjPay INSTANCE = new AnzhidjPay();
	private AnzhiDjCallback mCallback;

	public static AnzhidjPay getInstance() {
		return INSTANCE;
	}

	public void azinitSDK(Activity activity, CPDJInfo info, AnzhiDjCallback callback) {
		mCallback = callback;
	}

	public void pay(Activity activity, String name, int amount, String desc, String extra) {
		final AnzhiDjCallback callback = mCallback;
		StandIn.post(() -> callback.onCallback(0, "{\"code\":" + (StandIn.paid ? 1 : 0) + "}"));
	}
}
