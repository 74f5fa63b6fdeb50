/*
 * Stand-in for the UC single-game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Init succeeds, the exit page asks the player (code 10 exits), a
 * payment answers unpaid (order status 01) unless a test set standin.StandIn.paid.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import standin.StandIn;

public class SDKCore {

	static public SDKCallbackListener listener;

	public static void pay(Activity activity, Intent intent, final SDKCallbackListener callback) {
		final String order = "{\"CP_ORDER_ID\":\"cp-" + System.nanoTime() + "\",\"TRADE_ID\":\"uc-" + System.currentTimeMillis()
				+ "\",\"PAY_MONEY\":\"" + intent.getStringExtra("order_amount") + "\",\"PAY_TYPE\":\"stand-in\",\"ORDER_STATUS\":\""
				+ (StandIn.paid ? "00" : "01") + "\",\"ORDER_FINISH_TIME\":\"" + System.currentTimeMillis() + "\",\"PRO_NAME\":\""
				+ intent.getStringExtra("product_name") + "\",\"ATTACH_INFO\":\"" + intent.getStringExtra("attach_info") + "\"}";
		StandIn.post(() -> callback.onSuccessful(0, new Response(101, order)));
	}
}
