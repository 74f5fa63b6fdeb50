/*
 * Runs a Xiaomi in-app purchase for a product type and reports the result through MyIapUtil
 * callbacks. buyIAP arms a five-second timer, then on a worker thread logs in through
 * MiCommplatform unless an earlier login succeeded, and hands off to handlePay. handlePay builds
 * the order and calls miUniPay on the main looper. All state is static and shared by the
 * singleton: the activity set by init, the login flag and the pending timer, so init must run
 * before buyIAP.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Timer;
import java.util.TimerTask;

public class XiaoMiPayUtil implements PayInterface {
	private static final String TAG = "XiaoMiPayUtil";
	private static XiaoMiPayUtil mXMPayUtil = null;
	private static Activity mActivity = null;
	private static boolean isLogin = false;
	private static Timer mTimer = null;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static XiaoMiPayUtil getInstanse(){
		if(mXMPayUtil == null){
			mXMPayUtil = new XiaoMiPayUtil();
		}
		return mXMPayUtil;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	// Reports a timeout (code 3) to the IAP callback after 5 seconds
	public static void startTimer() {
		// Cancels any earlier timer first, so only one pending timeout exists per purchase
		// attempt.
		stopTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				System.err.println("XiaoMiPayUtil startCountDown  end");
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_XIAOMI, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5 * 1000);
	}

	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void buyIAP(final int productType) {
		// The timer keeps running until handlePay's main-thread task or a failed login stops it;
		// if neither happens within five seconds, the cancel status is reported.
		startTimer();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG,"XiaoMiPayUtil  login  start");
				if (isLogin) {
					handlePay(productType);
				} else {
					MiCommplatform.getInstance().miLogin(mActivity, new OnLoginProcessListener() {
						public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
							Log.e(TAG, "XiaoMiPayUtil  code=" + code + "  MiAccountInfo=" + miAccountInfo);
							String toastStr = null;
							// Only code 0 goes on to payment; every other code reports failure,
							// and codes not listed here show no toast.
							switch (code) {
								case 0:
									handlePay(productType);
									isLogin = true;
									return;
								case -102:
									toastStr = "登陆失败";
									break;
								case -12:
									toastStr = "取消登录";
									break;
							}
							if (toastStr != null) {
								ToastUtil.showCenterToast(toastStr, mActivity);
							}
							// Stopping the timer here keeps a later timeout from reporting a
							// second result for the same attempt.
							stopTimer();
							MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_XIAOMI, MyIapUtil.PAY_STATUS_FAILED);
						}
					});
				}
			}
		}).start();
	}

	public void handlePay(final int productType){
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		// An unknown product type gives null info, so nothing is bought and the timer is left to
		// report the timeout.
		if (info != null){
			// A new order id from CommonUtil.getRandomNum(30) is made for each attempt and passed
			// back in the success JSON.
			final String orderId = CommonUtil.getRandomNum(30);
			final MiBuyInfo miBuyInfo = new MiBuyInfo();
			miBuyInfo.setCpOrderId(orderId);
			miBuyInfo.setCpUserInfo(info.productId);
			int money = info.price;
			miBuyInfo.setAmount(money);
			// The pay call is posted to the activity's main looper because this method can run on
			// the worker thread started by buyIAP.
			Handler handle = new Handler(mActivity.getMainLooper());
			handle.post(new Runnable() {
				@Override
				public void run() {
					stopTimer();
					MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
						public void finishPayProcess(int code) {
							String toastStr = null;
							switch (code) {
								case 0:
									// Success returns before the failure callback, so each outcome
									// makes exactly one callback.
									MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_XIAOMI, PayBaseUtil.makeBackJson(false, orderId, null));
									return;
								case -18003:
									toastStr = "购买失败";
									break;
								case -18004:
									toastStr = "取消购买";
									break;
							}
							if (toastStr != null) {
								ToastUtil.showCenterToast(toastStr, mActivity);
							}
							MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_XIAOMI, MyIapUtil.PAY_STATUS_FAILED);
						}
					});
				}
			});
		}
	}

}
