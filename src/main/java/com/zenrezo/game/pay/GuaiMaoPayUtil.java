/*
 * Starts a purchase on the com.game.sdk Platform for a product looked up through PayBaseUtil, and
 * relays the outcome to MyIapUtil as success, failure or cancel. init must store the activity
 * before buyIAP is called, because the purchase is launched from it. startTimer separately
 * schedules a cancel report 5 s later on a shared static Timer.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.game.sdk.Platform;
import com.game.sdk.bean.Purchase;
import com.game.sdk.callback.PurchaseCallback;

import java.util.Timer;
import java.util.TimerTask;

public class GuaiMaoPayUtil {
	private static final String TAG = "DouYuPayUtil";
	public static final boolean DEBUG = false;
	private static Activity mActivity = null;
	private static GuaiMaoPayUtil mSharedInstance = null;
	private static Timer mTimer = null;

	public static GuaiMaoPayUtil getInstanse() {
		if (mSharedInstance == null) {
			mSharedInstance = new GuaiMaoPayUtil();
		}

		return mSharedInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Reuses one static Timer, creating it on the first call; after 5000 ms the task reports a
	 * cancel for this channel from the timer's background thread.
	 */
	public static void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		} else {
			mTimer.purge();
		}

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUAIMAO, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5000);
	}

	/**
	 * Only the amount and productId reach the Purchase, and the server id is fixed at "1"; an
	 * unknown product type returns without any callback.
	 */
	public void buyIAP(final int productType) {
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		if (info != null) {
			int amount = info.price;
			String transNo = CommonUtil.getRandomNum(20);
			String productId = info.productId;
			String subject = info.goodsName;
			String desc = info.goodsDes;
			String pt = info.goodsDes;

			Purchase purchase = new Purchase();
			// 设置充值金额
			purchase.setCoins(amount);
			// 设置道具ID
			purchase.setRoleid(productId);
			// 设置区ID
			purchase.setServerid("1");
			// 预留的定制信息
			purchase.setDeveloperInfo("developerinfo");
			Platform.getInstance().purchase(mActivity, purchase, new PurchaseCallback() {

				// 此处需要处理计费渠道返回给开发者发货逻辑
				@Override
				public void onSuccess(String ordeId, Purchase purchase) {
					// Success is reported 200 ms later on the main thread, with the current time
					// in milliseconds as the order id instead of the SDK's order id.
					Handler hand = new Handler(Looper.getMainLooper());
					hand.postDelayed(new Runnable() {
						public void run() {
							MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_GUAIMAO, PayBaseUtil.makeBackJson(false, String.valueOf(System.currentTimeMillis()), null));
						}
					}, 200);
				}

				@Override
				public void onFail(String msg) {
					// Failure and cancel are reported at once, on whatever thread the SDK calls
					// back on.
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUAIMAO, MyIapUtil.PAY_STATUS_FAILED);
					System.out.println("支付失败原因" + msg);
				}

				@Override
				public void onCancel() {
					System.out.println("支付退出");
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUAIMAO, MyIapUtil.PAY_STATUS_CANCEL);
				}
			});
		}
	}
}
