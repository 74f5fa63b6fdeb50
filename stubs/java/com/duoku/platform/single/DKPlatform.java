/*
 * Stand-in for the Baidu (Duoku) single-game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Init and log-in answer with a user, the exit page asks
 * the player, the pay centre answers unpaid unless a test set standin.StandIn.paid.
 */
package com.duoku.platform.single;

import android.app.Activity;

import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;

import standin.StandIn;

public class DKPlatform {

	private static final DKPlatform INSTANCE = new DKPlatform();

	public static DKPlatform getInstance() {
		return INSTANCE;
	}

	private static void answer(final IDKSDKCallBack cb, final String json) {
		StandIn.post(() -> cb.onResponse(json));
	}

	private static String user(int code) {
		return "{\"function_code\":" + code + ",\"bd_uid\":\"" + StandIn.USER_ID + "\"}";
	}

	public void init(Activity activity, boolean landscape, DKPlatformSettings.SdkMode mode, Object a, Object b, IDKSDKCallBack cb) {
		answer(cb, "{\"function_code\":5001}");
	}

	public void bdgameInit(Activity activity, IDKSDKCallBack cb) {
		answer(cb, "{\"function_code\":5001}");
	}

	public void invokeBDInit(Activity activity, IDKSDKCallBack cb) {
		answer(cb, user(7000));
	}

	public void invokeBDLogin(Activity activity, IDKSDKCallBack cb) {
		answer(cb, user(7000));
	}

	public void bdgameExit(Activity activity, final IDKSDKCallBack cb) {
		StandIn.askExit(activity, () -> cb.onResponse("{}"), null);
	}

	public void resumeBaiduMobileStatistic(Activity activity) {
	}

	public void pauseBaiduMobileStatistic(Activity activity) {
	}

	public void invokePayCenterActivity(Activity activity, GamePropsInfo props, Object a, Object b, Object c, Object d, IDKSDKCallBack cb) {
		answer(cb, StandIn.paid
				? "{\"function_status_code\":3010,\"bd_order_id\":\"bd-" + System.currentTimeMillis() + "\",\"bd_order_product_id\":\"" + props.getPropsId() + "\"}"
				: "{\"function_status_code\":3011}");
	}

	public void invokeSupplementDKOrderStatus(Activity activity, IDKSDKCallBack cb) {
		answer(cb, "{\"function_code\":2011}");
	}
}
