/*
 * Lazily created singleton whose init only logs once and sets a flag, so repeated init calls do
 * nothing.
 */
package com.zenrezo.game.pay;

import android.util.Log;

/**
 * Midas, Tencent's payment, set up once the player has authorised (TencentMsdk.handleAutorizeCallBack).
 * The build carries no Midas SDK, so the Tencent channel offers no purchase; init only marks it set up.
 */
public class TencentMidas {
	private static final String TAG = "TencentMidas";
	private static TencentMidas mSharedInstance = null;
	/**
	 * Kept on the instance, so it stays set for the singleton's lifetime.
	 */
	private boolean mInited = false;

	public static TencentMidas getInstanse() {
		if (mSharedInstance == null) {
			mSharedInstance = new TencentMidas();
		}
		return mSharedInstance;
	}

	public void init() {
		if (!mInited) {
			mInited = true;
			Log.d(TAG, "TencentMidas init");
		}
	}
}
