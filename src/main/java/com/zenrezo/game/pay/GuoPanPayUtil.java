/*
 * Sends a purchase through the GPApiFactory payment API and maps its result codes to MyIapUtil
 * success, failure or cancel reports. buyIAP stores the product type in the static mPayProductType
 * and arms a 5 s timer, which reports cancel unless handlePayResult stops it first.
 * handlePayResult later reads mPayProductType for the success report. Only code 0, code 4 and
 * unlisted codes stop the timer, so for the other logged codes the timer's cancel report is the
 * only callback.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.IGPPayObsv;

import java.util.Timer;
import java.util.TimerTask;

public class GuoPanPayUtil {
	private static final String TAG = "GuoPanPayUtil";
	public static final boolean DEBUG = false;
	private static Activity mActivity = null;
	private static GuoPanPayUtil mSharedInstance = null;
	/**
	 * Holds the product of the latest buyIAP; a second purchase made before the first result
	 * arrives overwrites it.
	 */
	private static int mPayProductType;
	private static Timer mTimer = null;

	public static GuoPanPayUtil getInstanse() {
		if (mSharedInstance == null) {
			mSharedInstance = new GuoPanPayUtil();
		}

		return mSharedInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Cancels any running Timer and creates a new one, so only the latest purchase's 5000 ms
	 * cancel report can fire.
	 */
	public static void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		} else {
			mTimer.cancel();
			mTimer = new Timer();
		}

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUOPAN, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5000);
	}

	public void buyIAP(final int productType) {
		mPayProductType = productType;
		// The timer starts before the product lookup, so an unknown product type still produces a
		// cancel report after 5 s.
		startTimer();

		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		if (info != null) {
			float amount = info.price;
			String transNo = CommonUtil.getRandomNum(20);
			String productId = info.productId;
			String subject = info.goodsName;
			String desc = info.goodsDes;
			String pt = info.goodsDes;

			GPSDKGamePayment payParam = new GPSDKGamePayment();

			// 商品名
			payParam.mItemName = subject;
			// 商品描述
			payParam.mPaymentDes = desc;
			// 商品价格
			payParam.mItemPrice = amount;
			// 当前activity
			payParam.mCurrentActivity = mActivity;
			// 商户订单号
			payParam.mSerialNumber = transNo;
			// 商品id
			payParam.mItemId = productId;
			// 厂商自定义参数
			payParam.mReserved = pt;
			// 启动支付
			GPApiFactory.getGPApi().buy(payParam, new IGPPayObsv() {

				@Override
				public void onPayFinish(GPPayResult payResult) {
					// A null result is ignored, leaving the timer to report cancel.
					if (payResult != null) {
						handlePayResult(payResult);
					}
				}
			});
		}
	}

	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Each listed code is only logged with its message; for example, code 2 logs the
	 * insufficient-balance text and sends nothing, so the pending timer reports cancel at 5 s.
	 */
	void handlePayResult(GPPayResult aResult) {
		switch (aResult.mErrCode) {
		case -1:
			System.out.println( "支付回调:" + "无登陆");
			break;

		case -2:
			System.out.println("支付回调:" + "参数错误");
			break;

		case 2:
			System.out.println("支付回调:" + "余额不足");
			break;

		case 4:
			System.out.println("支付回调:" + "用户取消");
			stopTimer();
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUOPAN, MyIapUtil.PAY_STATUS_CANCEL);
			break;

		case 9:
			System.out.println("支付回调:" + "登录态失效");
			break;

		case 1000:
			System.out.println("支付回调:" + "其他错误");
			break;

		case 3:
			System.out.println("支付回调:" + "该订单已经完成");
			break;

		case 1:
			System.out.println("支付回调:" + "用户被限制");
			break;

		case 5:
			System.out.println("支付回调:" + "服务器错误");
			break;

		case 7:
			System.out.println("支付回调:" + "后台购买成功");
			break;

		case 6:
			System.out.println("支付回调:" + "后台正在轮循购买");
			break;

		case 8:
			System.out.println("支付回调:" + "后台购买超时");
			break;

		// Stops the timer before posting so no cancel report can follow a success; the success
		// goes out 200 ms later on the main thread with a timestamp as the order id.
		case 0: {
			System.out.println("支付回调:" + "购买成功");
			stopTimer();
			Handler hand = new Handler(Looper.getMainLooper());
			hand.postDelayed(new Runnable() {
				public void run() {
					MyIapUtil.callBuyIAPSuccess(mPayProductType, MyIapUtil.PAY_TYPE_GUOPAN, PayBaseUtil.makeBackJson(false, String.valueOf(System.currentTimeMillis()), null));
				}
			}, 200);
			break;
		}
		// Any code not listed, such as 10, counts as a failure and stops the timer.
		default:
			System.out.println("支付回调:" + "未知错误 " + aResult.toString());
			stopTimer();
			MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_GUOPAN, MyIapUtil.PAY_STATUS_FAILED);
			break;
		}
	}
}
