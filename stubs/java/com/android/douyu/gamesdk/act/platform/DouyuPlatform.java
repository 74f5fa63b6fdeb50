/*
 * Stand-in for the DouYu game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Its log-in and pay pages are DouyuActivity, which answers the game
 * through onActivityResult: log-in with a user session, a payment unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.android.douyu.gamesdk.act.platform;

import android.app.Activity;
import android.content.Intent;

import com.android.douyu.gamesdk.act.bean.GameUser;
import com.android.douyu.gamesdk.act.bean.OrderInformation;
import com.android.douyu.gamesdk.act.bean.UserRoleUpgrade;
import com.android.douyu.gamesdk.act.callback.DYSDKInitCallBack;

import standin.StandIn;

public class DouyuPlatform {

	/** The result code of the pay page; its status extra: "0" paid, "1" failed, "2" cancelled. */
	public static final int PLAY_RESULT_CODE = 101;
	public static final String PLAY_RESULT_STATUS = "pay_status";

	public static void init(Activity activity, final DYSDKInitCallBack callback) {
		StandIn.post(callback::onSuccess);
	}

	public static void setTestMode(boolean test) {
	}

	public static void login(Activity activity) {
		activity.startActivityForResult(new Intent(activity, DouyuActivity.class).putExtra("page", "login"), 1001);
	}

	public static void showPayView(Activity activity, OrderInformation order) {
		activity.startActivityForResult(new Intent(activity, DouyuActivity.class).putExtra("page", "pay")
				.putExtra("money", order.getPayMoney()), 1002);
	}

	public static void doReward(UserRoleUpgrade upgrade) {
	}

	public static void startGame(GameUser user) {
	}
}
