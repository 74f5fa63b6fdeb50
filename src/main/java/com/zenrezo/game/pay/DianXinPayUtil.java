/*
 * Pays through the Egame pay SDK, reports the result to MyIapUtil, and logs events with
 * EgameAgent. init must store the Activity before buyIAP is called. buyIAP looks up the product
 * and sends a fixed price string plus the product id as pass-through data. The listener reports
 * success 200 ms later on the main thread, or reports a failed or cancelled status right away.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.zenrezo.game.util.MyIapUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DianXinPayUtil
{
	public static final boolean DEBUG = true;

	private static final String TAG = "DianXinPayUtil";

	private static DianXinPayUtil mSharedInstance = null;

	private static Activity mActivity = null;

	public static DianXinPayUtil getInstanse()
	{
		if (mSharedInstance == null)
		{
			mSharedInstance = new DianXinPayUtil();
		}
		return mSharedInstance;
	}

	public void init(Activity _activity) // 游戏的Activity
	{
		mActivity = _activity;
	}
	/**
	 * Schedules a DIANXIN cancel report after 5 s on a shared Timer. purge only removes cancelled
	 * tasks, so earlier pending ones still run.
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
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DIANXIN, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5000); // 延时5s
	}
	private static Timer mTimer = null;
	public void buyIAP(int productType)
	{
		PayBaseInfo info = PayBaseUtil.getPayInfo(productType);
		if(info == null)
		{
			return;
		}
		else
		{
			String productPrice = "0.01";				//TELECOM 支付 0.01正式的时候记得取消否则无法正常收费
			// The product id is sent as cpParams, the pass-through content in the params map.
			String productCPParam = info.productId;
			Map<String, String> params = new HashMap<String, String>();

			params.put("toolsPrice", productPrice); // 支付金额
			params.put("cpParams",productCPParam); // 透传内容

			EgamePay.pay(mActivity, params, new EgamePayListener()
			{
				@Override
				public void paySuccess(Map<String, String> params)
				{
					System.out.println("支付成功");
					Handler hand = new Handler(Looper.getMainLooper());
					hand.postDelayed(new Runnable() {
						public void run() {
							// No order id is read from the SDK result; the current time in
							// milliseconds is used instead, so two successes in the same
							// millisecond would share it.
							MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_DIANXIN, PayBaseUtil.makeBackJson(false, String.valueOf(System.currentTimeMillis()), null));
						}
					}, 200);
					EgameAgent.onEvent(mActivity, "payment success");
				}

				@Override
				public void payFailed(Map<String, String> params, int errorInt)
				{
					// The failure is reported first, then errorInt is logged as a string in an
					// event map.
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DIANXIN, MyIapUtil.PAY_STATUS_FAILED);
					HashMap<String, String> errormap = new HashMap<String, String>();
					errormap.put("errorInt", errorInt+"");
					EgameAgent.onEvent(mActivity, "errorInt", errormap);
					System.out.println("支付失败errorInt" + errorInt + "errorInt" + errormap);
				}

				@Override
				public void payCancel(Map<String, String> params)
				{
					System.out.println("支付取消");
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_DIANXIN, MyIapUtil.PAY_STATUS_CANCEL);
					EgameAgent.onEvent(mActivity, "payment cancelled");
				}

			});
		}

	}
}
