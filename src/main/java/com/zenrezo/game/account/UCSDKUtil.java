/*
 * Bridges the game to the UC game and pay SDKs and to the NGA ad classes through static methods.
 * initSDK must run first: it stores the activity that buyIAP and the failure toasts use, and it
 * registers mInitSdkCallbackListener, which receives both the pay-init notice and each pay result.
 * buyIAP starts a five-second timer next to the pay call. The result callback stops that timer, so
 * whichever comes first reports to MyIapUtil. The lifecycle methods forward each activity event to
 * the SDK, and the JNI_ methods post ad work to the main thread.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.zenrezo.game.pay.PayBaseInfo;
import com.zenrezo.game.pay.PayBaseUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.zenrezo.game.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class UCSDKUtil extends AppActivity {
	private static final String TAG = "UCSDKUtil";
	/**
	 * Set only by initSDK; the pay call and the failure toasts use it.
	 */
	private static Activity mActivity = null;
	private static Timer mTimer = null;
	public static String userId = "0";
	public static native void showNgasdkUI();
	public static native void destoryVideo();

	/**
	 * Looks up the price and name for iapId and does nothing when PayBaseUtil has no entry. The
	 * iapId travels as the attach_info string, so 7 becomes "7". It comes back as ATTACH_INFO in
	 * the result, which lets the success path name the item.
	 */
	public static void buyIAP(int iapId)
	{
		PayBaseInfo info = PayBaseUtil.getPayInfo(iapId);
		if (info != null)
		 {
			 String money = String.valueOf(info.price);
			 Intent payIntent = new Intent();
			 payIntent.putExtra("app_name", "贪婪洞窟");
			 payIntent.putExtra("product_name", info.goodsName);
			 payIntent.putExtra("order_amount", money);
			 payIntent.putExtra("attach_info", String.valueOf(iapId));// 商品类型，支付回调时取回
			 try{
				SDKCore.pay(mActivity, payIntent, mInitSdkCallbackListener);
			 } catch (Exception e) {
				e.printStackTrace();
			 }
			 // Runs even when pay throws, so a fallback cancel report is still queued.
			 startTimer();
		 }
	}
	
	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Schedules a one-shot task that reports PAY_STATUS_CANCEL after 5000 ms unless stopTimer
	 * cancels the Timer first. An existing Timer is reused, and purge removes only cancelled
	 * tasks, so any task still pending keeps its own schedule.
	 */
	public static void startTimer()
	{
		if (mTimer == null)
		{
			mTimer = new Timer();
		}
		else
		{
			mTimer.purge();
		}
		TimerTask task = new TimerTask() {
		@Override
		public void run() {
			 System.err.println("UCSDKUtil startCountDown  end");
			 MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_UC, MyIapUtil.PAY_STATUS_CANCEL);
		 }
		};
		mTimer.schedule(task, 5*1000);
	}
	
 //初始化回调监听，用于处理初始化及支付结果通知事件
 public static SDKCallbackListener mInitSdkCallbackListener = new SDKCallbackListener() {
	@Override
	public void onSuccessful(int statusCode, Response response) {
			if (response.getType() == 100) {
				Log.d(TAG, "UCSDKUtil支付初始化成功，可以调用支付接口了");
			} else if (response.getType() == 101) {
				Log.d(TAG, "UCSDKUtil支付回调了");
				// A result has arrived, so the pending five-second cancel report must not fire.
				stopTimer();
				boolean isSucessPay = false;
				try {
					// Empty data skips parsing and goes straight to the failure report below.
					if (!TextUtils.isEmpty(response.getData())) {
						JSONObject jsonObject = new JSONObject(response.getData());
						// getString throws JSONException when a key is missing, which lands in the
						// catch and ends as a failure report; the two optString fields fall back
						// to empty text instead.
						String CP_ORDER_ID = jsonObject.getString("CP_ORDER_ID");// 游戏订单ID	
						String TRADE_ID = jsonObject.getString("TRADE_ID");//交易订单ID							
						String PAY_MONEY = jsonObject.getString("PAY_MONEY");// 支付总额
						String PAY_TYPE = jsonObject.getString("PAY_TYPE");//支付类型	
						String ORDER_STATUS = jsonObject.getString("ORDER_STATUS");// 订单状态		
						String ORDER_FINISH_TIME = jsonObject.getString("ORDER_FINISH_TIME");// 订单完成时间		
						String PRO_NAME = jsonObject.getString("PRO_NAME");// 商品名称		
						String EXT_INFO = jsonObject.optString("EXT_INFO");
						String attach_info = jsonObject.optString("ATTACH_INFO");	
						
						// Only status "00" counts as paid. Status "01" also shows a toast, and
						// every other status reaches the failure report without one.
						if (ORDER_STATUS.equals("00")) {
							// Parses back the iapId that buyIAP stored, so attach info "7" grants
							// item 7.
							int IapId = Integer.valueOf(attach_info);
							String messageJson = PayBaseUtil.makeBackJson(false,TRADE_ID,null);
							MyIapUtil.callBuyIAPSuccess(IapId,MyIapUtil.PAY_TYPE_UC,messageJson);
							isSucessPay = true;
						}
						else if (ORDER_STATUS.equals("01")) {
							ToastUtil.showCenterToast("支付失败", mActivity);
						}
					}
					
					// Skipped when parsing throws.
					response.setMessage("00");
				} catch (JSONException e) {
				e.printStackTrace();
				}
				// Covers empty data, a parse error and any status other than "00", so the game
				// hears a failure in each of these cases.
				if(!isSucessPay)
				{
					MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_UC, MyIapUtil.PAY_STATUS_FAILED);
				}
			}
	}
	@Override
	public void onErrorResponse(SDKError error) {				
		String msg = error.getMessage();				
		System.err.println("UCSDKUtilerrorResponse ="+msg+"  code="+error.getCode());		
		stopTimer();
		MyIapUtil.callBuyIAPCallBack(MyIapUtil.PAY_TYPE_UC, MyIapUtil.PAY_STATUS_FAILED);
		ToastUtil.showCenterToast("支付失败", mActivity);
		}
	};
	/**
	 * Both listeners are registered before init is called, so they are in place when init runs.
	 */
	public static void initSDK(Activity context)
	{
		mActivity =context;
		Log.d(TAG, "UCSDKUtil  AppActivityon:sdkinit");
	  //SDK异步回调接口
		UCGameSdk.defaultSdk().setCallback(1, mInitSdkCallbackListener);
		UCGameSdk.defaultSdk().setCallback(0, new UCCallbackListener<String>() {
			@Override
	        public void callback(int statuscode, String msg) { 
			switch (statuscode)
			{
				case 0:
		            Log.d(TAG, "UCSDKUtilUCGameSDKStatusCode.SUCCESS");
		            System.out.println("UCSDK---初始化成功");
	                break;
	            default:
	                // Non-zero codes are failures; an empty message gets a default text so the log
	                // line still says something.
	                if (TextUtils.isEmpty(msg)) {
	                   msg= "SDK occur error!";
		            }
	                Log.d(TAG, "UCSDKUtilAppActivityon:sdkinit msg="+msg);
	                System.out.println("UCSDK---初始化错误"+msg);
		            break;}}});		
        try {
	         Bundle payInitData = new Bundle();		                
			 // Passes an empty Bundle; exceptions here are only logged, so initSDK returns
			 // normally.
			 UCGameSdk.defaultSdk().init(context, payInitData);
		  } 
        catch (Exception e){
        	 Log.d(TAG, "UCSDKUtil初始化失败了");
             System.out.println("UCSDK---初始化失败"+e);
	         e.printStackTrace();
	        }
	}
	/**
	 * Hands the exit prompt to the SDK using the inherited instance, not the context argument.
	 * Only status 10 ends the game through AndroidAccount; other codes are ignored.
	 */
	public static void clickExit(final Activity context)
	{
		 UCGameSdk.defaultSdk().exit(instance, new UCCallbackListener<String>() {
			 @Override    
			 public void callback(int statuscode, String data)
			 {        
				 switch (statuscode) 
				 {            
					  case 10:                
					  {                
						  AndroidAccount.doExitGame(context);                
						  break;           
					  }        
				 }    
			}});
	}
	//生命周期回调
	public static void onCreate(final AppActivity activity)
	{
		// Forwards onCreate, then after 3000 ms on the main looper creates the video ad, so its
		// controller can arrive through UCVideoActivity's listener.
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_CREATE);
		System.out.println("NGASDK--OnCreate1");
		Handler hand = new Handler(Looper.getMainLooper());
		hand.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
					System.out.println("NGASDK--OnCreate2");
					UCVideoActivity.createAd(activity);
			}
		}, 3000);
	}
	public static void onStart(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_START);
	}
	public static void onResume(final AppActivity activity)
	{
		System.out.println("NGASDK--OnResume 显示插屏广告");
		// Each resume schedules a fresh create-and-show of the interstitial 3000 ms later.
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESUME);
		Handler hand = new Handler(Looper.getMainLooper());
		hand.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
				System.out.println("NGASDK--OnCreate2");
				UCInsertActivity.createAd(activity);
		        UCInsertActivity.showAd(activity);
			}
		}, 3000);

	}
	public static  void onRestart(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESTART);
	}
	public static void onPause(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
	}
	public static void onStop(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_STOP);
	}
	public static void onDestroy(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_DESTROY);
	}
	public static void onNewInstent(AppActivity activity)
	{
		UCGameSdk.defaultSdk().lifeCycle(activity,ActivityLifeCycle.LIFE_ON_NEW_INTENT);
	}
	//NGASDK	横幅使用
	public static void JNI_showNgaBannersdk()
	{
		// Posted to the main looper so the banner is built on the UI thread whichever thread calls
		// this; it uses the inherited instance.
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() 
			{
				System.out.println("NGASDK--使用回城卷轴后，横幅广告");
				UCBannerActivity.createAd(instance);
	        	UCBannerActivity.showAd(instance);
			}
		});
	}
	//NGASDK	视频
	public static void JNI_showVIDEONgasdk()
	{
		System.out.println("NGASDK--显示createAd--");
		// The video steps run in order: this creates the ad, JNI_controlISNotNull checks that a
		// controller has arrived, and JNI_showvideo plays it.
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() 
			{
				UCVideoActivity.createAd(instance);
			}
		});
	}
	public static void JNI_controlISNotNull()
	{
		System.out.println("NGASDK--CONTROL判断是否为空--");
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() 
			{
				UCVideoActivity.mControllerISNll();
			}
		});
	}
	public static void JNI_showvideo()
	{
		System.out.println("NGASDK--显示广告2--");
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() 
			{
				UCVideoActivity.addVideo();

			}

		});
	}
	
	
}
