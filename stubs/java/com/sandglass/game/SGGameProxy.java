/*
 * Stand-in for the YueYou (sandglass) game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Log-in answers (on the SDK's own thread) with a
 * token that the game's verify-server stand-in (standin.AccountServer) knows; the exit has no
 * store page, so the game shows its own; a payment answers unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.sandglass.game;

import android.app.Activity;

import com.sandglass.game.interf.SGCommonResult;
import com.sandglass.game.interf.SGExitCallbackInf;
import com.sandglass.game.interf.SGPayCallBackInf;
import com.sandglass.game.interf.SGReportDataBackInf;
import com.sandglass.game.interf.SGRoleOptCallBackInf;
import com.sandglass.game.interf.SGUpdateCallBackInf;
import com.sandglass.game.interf.SGUserListenerInf;
import com.sandglass.game.model.SGGameConfig;
import com.sandglass.game.model.SGResult;
import com.sandglass.game.model.UpdateInfo;

import java.util.HashMap;

import standin.StandIn;

public class SGGameProxy {

	private static final SGGameProxy INSTANCE = new SGGameProxy();
	private SGUserListenerInf mUserListener;
	private String mUid;

	public static SGGameProxy instance() {
		return INSTANCE;
	}

	public void initWithConfig(Activity activity, SGGameConfig config, final SGCommonResult result) {
		StandIn.post(() -> result.onComplete(new SGResult(true, ""), null));
	}

	public void setUserListener(Activity activity, SGUserListenerInf listener) {
		mUserListener = listener;
	}

	public void applicationInit(Activity activity) {
	}

	public void onCreate(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void checkVersionUpdate(Activity activity, final SGUpdateCallBackInf callback) {
		StandIn.post(() -> callback.onResult(new UpdateInfo(false, null)));
	}

	public void login(Activity activity, Object extra) {
		final SGUserListenerInf listener = mUserListener;
		new Thread(() -> listener.onLogin(new SGResult(true, StandIn.issueToken())), "SGGameProxy").start();
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public void showFloatMenu(Activity activity) {
	}

	public void hideFloatMenu(Activity activity) {
	}

	public void createRole(Activity activity, String name, String id, String level, final SGRoleOptCallBackInf callback) {
		StandIn.post(() -> callback.onCreate(new SGResult(true, "")));
	}

	public void upgradeRole(Activity activity, String id, String level, String desc, String extend, final SGRoleOptCallBackInf callback) {
		StandIn.post(() -> callback.onUpgrade(new SGResult(true, "")));
	}

	public void submitExtendData(Activity activity, HashMap<String, String> data) {
	}

	public void reportOptData(Activity activity, String roleName, String roleId, String level, String zone, String a, String b,
			final SGReportDataBackInf callback) {
		StandIn.post(() -> callback.onCallBack(new SGResult(true, "")));
	}

	public void exit(Activity activity, final SGExitCallbackInf callback) {
		StandIn.post(callback::onNo3rdExiterProvide);
	}

	public void payFixed(Activity activity, String subject, String productId, int amount, int count, String extra,
			final SGPayCallBackInf callback) {
		StandIn.post(() -> callback.onPay(new SGResult(StandIn.paid, StandIn.paid ? "paid" : "unpaid")));
	}
}
