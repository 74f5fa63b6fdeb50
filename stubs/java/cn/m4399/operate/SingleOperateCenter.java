/*
 * Stand-in for the 4399 single-game operation SDK (billing service; not part of this project): only
 * the members the game calls. A recharge answers unpaid unless a test set standin.StandIn.paid,
 * when the goods are delivered first.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.recharge.RechargeOrder;

import standin.StandIn;

public class SingleOperateCenter {

	private static SingleOperateCenter sInstance;
	private SingleRechargeListener mListener;

	public interface SingleRechargeListener {
		void onRechargeFinished(boolean success, String msg);

		boolean notifyDeliverGoods(boolean isPay, RechargeOrder order);
	}

	public static synchronized SingleOperateCenter getInstance() {
		if (sInstance == null) {
			sInstance = new SingleOperateCenter();
		}
		return sInstance;
	}

	public static String getVersion() {
		return "stand-in";
	}

	public void init(Activity activity, SingleRechargeListener listener) {
		mListener = listener;
	}

	public void recharge(Activity activity, final String price, final String goods) {
		final SingleRechargeListener listener = mListener;
		StandIn.post(() -> {
			if (StandIn.paid) {
				listener.notifyDeliverGoods(true, new RechargeOrder("m4399-" + System.currentTimeMillis(), price, goods));
				listener.onRechargeFinished(true, "paid");
			} else {
				listener.onRechargeFinished(false, "unpaid");
			}
		});
	}

	public void destroy() {
		mListener = null;
		sInstance = null;
	}
}
