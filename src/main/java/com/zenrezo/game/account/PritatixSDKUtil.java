/*
 * Static bridge between the game and one ChannelSdkBase. The channel is created in initSDK, which
 * must run before any other call. Login, logout and purchase go to the channel with the shared
 * callback, which updates userId and payProductType and forwards results to AndroidAccount and
 * MyIapUtil. A confirmed quit ends the game through clickExitCallback.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.channel.dl.DlSdkUser;
import com.zenrezo.game.pay.PayBaseInfo;
import com.zenrezo.game.pay.PayBaseUtil;
import com.zenrezo.game.tools.KeyUtil;
import com.zenrezo.game.util.MyIapUtil;

import org.json.JSONObject;

/**
 * The CN build's channel: log-in, payment and exit go through the Pritatix channel layer, whose
 * dl channel is the Dorrevik game centre. AppActivity calls initSDK and the lifecycle hooks; the
 * results reach the native game through AndroidAccount and MyIapUtil.
 */
public class PritatixSDKUtil {

	private static final String CHANNEL_ID = "dl";

	private static Activity mActivity;
	private static ChannelSdkBase mChannel;
	/** The verified channel user, "0" while nobody is logged in. */
	private static String userId = "0";
	/** The product of the payment under way. */
	private static int payProductType;

	private static final IPritaTixCallback callback = new IPritaTixCallback() {
		@Override
		public void onLoginResult(int code, String msg, Bundle data) {
			String id = data == null ? null : data.getString("userId");
			// A login counts only with CODE_SUCCESS and a non-empty userId. Otherwise userId
			// returns to "0" and the game gets 0.
			if (code == CODE_SUCCESS && !TextUtils.isEmpty(id)) {
				userId = id;
				// the role is reported once logged in, as the direct Dorrevik build does
				mChannel.loginReport(role().toString());
				AndroidAccount.doLoginCallback(1);
			} else {
				userId = "0";
				AndroidAccount.doLoginCallback(0);
			}
		}

		@Override
		public void onLogoutResult(int code, String msg) {
			// A failed logout leaves userId alone, but logout() has already set it to "0".
			if (code == CODE_SUCCESS) {
				userId = "0";
			}
		}

		@Override
		public void onPayResult(int code, String msg, Bundle data) {
			if (code == CODE_SUCCESS) {
				// Only the success branch reads data, which carries the order id passed to the
				// game.
				MyIapUtil.callBuyIAPSuccess(payProductType, MyIapUtil.PAY_TYPE_PRITATIX,
						PayBaseUtil.makeBackJson(false, data.getString("pritatixNo"), null));
			} else {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_PRITATIX,
						code == CODE_CANCEL ? MyIapUtil.PAY_STATUS_CANCEL : MyIapUtil.PAY_STATUS_FAILED);
			}
		}

		@Override
		public void onQuitResult(int code) {
			clickExitCallback(code == CODE_SUCCESS);
		}
	};

	public static void initSDK(Activity activity) {
		mActivity = activity;
		mChannel = new DlSdkUser(activity, CHANNEL_ID);
		mChannel.init();
	}

	public static void login() {
		runOnMain(new Runnable() {
			public void run() {
				mChannel.doSdkLogin(callback);
			}
		});
	}

	public static void logout() {
		runOnMain(new Runnable() {
			public void run() {
				// Cleared before the channel is asked, so getPlayerID returns "0" even while the
				// logout is pending.
				userId = "0";
				mChannel.doSdkLogout(callback);
			}
		});
	}

	public static String getPlayerID() {
		return userId;
	}

	public static void buyIAP(int productType) {
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		// An unknown product fails at once, without calling the channel or changing
		// payProductType.
		if (info == null) {
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_PRITATIX, MyIapUtil.PAY_STATUS_FAILED);
			return;
		}
		// There is one slot for the purchase under way, so a second buyIAP before the first result
		// replaces it.
		payProductType = productType;
		JSONObject param = role();
		try {
			// the channel layer takes the amount in fen
			param.put("amount", info.price * 100);
			param.put("productId", info.productId);
			// The channel user id goes out as userName. It is "0" when nobody is logged in.
			param.put("userName", userId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		mChannel.doSdkPay(param.toString(), callback);
	}

	/** The player's role for the channel: one zone, the game's user id as the role id. */
	private static JSONObject role() {
		String roleId = KeyUtil.getKtUserId();
		JSONObject role = new JSONObject();
		try {
			role.put("zoneId", "1");
			role.put("zoneName", "001");
			// An empty game user id falls back to role id "1".
			role.put("roleId", TextUtils.isEmpty(roleId) ? "1" : roleId);
			role.put("roleName", "001");
			role.put("roleLevel", "1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return role;
	}

	/** The channel's exit confirmation; a confirmed exit ends the game. */
	public static void clickExit(Activity activity) {
		mChannel.doSdkQuit(callback);
	}

	public static void clickExitCallback(boolean success) {
		if (success) {
			AndroidAccount.doExitGame(mActivity);
		}
	}

	public static void onResume() {
		mChannel.onResume();
	}

	public static void onPause() {
		mChannel.onPause();
	}

	public static void onDestroy() {
		mChannel.onDestroy();
	}

	/**
	 * Posts to the main looper even when already on the main thread, so the channel call runs
	 * after the caller returns.
	 */
	private static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
