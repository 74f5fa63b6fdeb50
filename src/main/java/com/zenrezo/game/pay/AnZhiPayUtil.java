/*
 * Runs a purchase through the Anzhi pay SDK and reports the outcome to MyIapUtil. buyIAP starts a
 * 5-second timer that reports a cancel unless a callback stops it first. It then initializes the
 * SDK with the app key and secret, and requests payment using the name, price and description from
 * PayBaseUtil. The init callback parses a JSON message whose "code" selects success, failure or
 * cancel; each branch stops the timer, and success is reported 200 ms later on the main thread.
 * init must set the Activity before buyIAP.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anzhi.djpay.sdk.AnzhidjPay;
import com.anzhi.djpay.sdk.inter.AnzhiDjCallback;
import com.anzhi.djpay.sdk.item.CPDJInfo;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AnZhiPayUtil {
	
	public static final boolean DEBUG = false;
	private static final String TAG = "AnZhiPayUtil";
	private static AnZhiPayUtil mAnZhiPayUtill = null;
	private static Activity mActivity = null;
	//游戏申请的Appkey和AppSecret
	private static String Appkey = "YOUR_ANZHI_APP_KEY";
	private static String AppSecret = "YOUR_ANZHI_APP_SECRET";
	private AnzhidjPay mAnzhiCenter;
	public static AnZhiPayUtil getInstanse() 
	{
		if(mAnZhiPayUtill == null) 
		{
			mAnZhiPayUtill = new AnZhiPayUtil();
		}
		return mAnZhiPayUtill;
	}
	
	public void init(Activity _activity) // 游戏的Activity
	{
		mActivity = _activity;
		
	}
	/**
	 * Generated once per instance, so every success reported by the shared instance carries this
	 * same order value.
	 */
	final String order = CommonUtil.getRandomNum(20);
	/**
	 * Cancels any earlier timer before scheduling a new one, so only the latest purchase can fire
	 * the delayed cancel report. That report runs on the Timer's thread, not the main thread.
	 */
	public static void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_ANZHI, MyIapUtil.PAY_STATUS_CANCEL);
			}
		}, 5000); // 延时5s
	}
	/**
	 * Nulling the field makes the next startTimer build a new Timer, because a cancelled Timer
	 * cannot schedule again.
	 */
	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	private static Timer mTimer = null;
	public void buyIAP(int productType)
	{
		System.out.println("xxxxxxx");
		startTimer();
		CPDJInfo info = new CPDJInfo();	
		info.setOpenOfficialLogin(false);
		info.setAppKey(Appkey);
		info.setSecret(AppSecret);
		info.setChannel("AnZhi");
		mAnzhiCenter = AnzhidjPay.getInstance();
		System.out.println("支付初始化成功！！");
		mAnzhiCenter.azinitSDK(mActivity, info, new AnzhiDjCallback() {		
			@Override
			public void onCallback(int code, String msg) {
				try {
					JSONObject jsdata = new JSONObject(msg);
					// optInt gives 0 when "code" is missing, so such a message takes the failure
					// branch. Codes other than 0, 1 and 3 stop nothing and report nothing.
					int paycode = jsdata.optInt("code");
					if (paycode == 1) {
						System.out.println("支付成功");
						System.out.println("paycode" + paycode);
						stopTimer();
						Handler hand = new Handler(Looper.getMainLooper());
						hand.postDelayed(new Runnable() {
							@Override
							public void run() {
								MyIapUtil.callBuyIAPSuccess(productType, MyIapUtil.PAY_TYPE_ANZHI, PayBaseUtil.makeBackJson(false, order, null));
							}
						}, 200);
					} else if (paycode == 0) {
						System.out.println("paycode" + paycode);
						System.out.println("支付失败");
						stopTimer();
						MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_ANZHI, MyIapUtil.PAY_STATUS_FAILED);
					} else if (paycode == 3) {
						System.out.println("paycode" + paycode);
						System.out.println("支付取消");
						stopTimer();
						MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_ANZHI, MyIapUtil.PAY_STATUS_CANCEL);
					}
				} catch (JSONException e) {
				e.printStackTrace();
				}
			}

		});
	
		Log.d(TAG, TAG + "  buyIAP  productType=" + productType);
		PayBaseInfo info1= PayBaseUtil.getPayInfo(productType);
		if(info1 == null) 
		{
			return;
		}
		else
		{			
			int amount = info1.price;
			String name = info1.goodsName;
			String namedes = info1.goodsDes;
			// The description is passed for both of the last two arguments.
			mAnzhiCenter.pay(mActivity, name, amount, namedes,namedes);
			System.out.println("1234");
		}

	}
}
