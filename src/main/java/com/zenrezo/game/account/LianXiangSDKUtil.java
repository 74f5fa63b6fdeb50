/*
 * Holds this channel's login entry points; login forwards to doSdkLogin, which returns at once, so
 * userId keeps its initial value "0".
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class LianXiangSDKUtil {

	private static final String TAG = "LianXiangSDKUtil";

	public static String userId = "0";

	private static Handler myHandler = null;
	private final static int MSG_LOGIN_AUTO_ONEKEY = 2;

	public static void initSdk(final Context context) {

	}

	public static void login(int channel) {
		doSdkLogin(channel);
	}

	public static void doSdkLogin(int channel) {

		return;

	}

	public static void clickExit(Activity activity) {

	}

}
