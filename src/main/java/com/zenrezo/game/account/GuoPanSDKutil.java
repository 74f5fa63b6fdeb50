/*
 * Static bridge to the SDK reached through GPApiFactory.getGPApi(). It initializes with retries,
 * logs in, reports the result through AndroidAccount.doLoginCallback, uploads player info, runs
 * the exit dialog and forwards activity lifecycle events. State is shared through static fields:
 * mIsInitSuc gates login, mInitCount bounds retries, and userId keeps the logged-in id. initSDK
 * must succeed, asynchronously via mInitObsv, before login does anything. Observers are static
 * fields, so the same instances serve every call.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import org.cocos2dx.cpp.AppActivity;

public class GuoPanSDKutil {
	private static Activity mActivity = null;
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_KEY = "YOUR_APP_KEY";
    public static String userId = "0";
	// 是否初始化成功
	public static boolean mIsInitSuc = false;
	static View mGoToLogin;
	
	/**
	 * 重试初始化，最多重试3次
	 * 
	 */
	public static void retryInit() {
		// Allows up to three retries: with mInitCount at 0, 1 and 2 a retry is sent. Once it
		// reaches 3, only a toast is shown and initialization stays unfinished.
		if (mInitCount >= 3) {
			System.out.println("初始化失败，请检查网络");
			Toast.makeText(AppActivity.instance, "初始化失败，请检查网络", Toast.LENGTH_SHORT).show();
		} else {
			mInitCount++;
			System.out.println("初始化失败，进行第" + mInitCount + "次初始化重试");
			// Reuses mInitObsv, so a failed retry lands back in onInitFinish and may retry again.
			GPApiFactory.getGPApi().initSdk(AppActivity.instance, APP_ID, APP_KEY, mInitObsv);
		}
	}
	
	/**
	 * 初始化观察者
	 */
	private static IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {
		@Override
		public void onInitFinish(GPSDKInitResult initResult) {
			// Codes 1 (network) and 2 (config) retry, and 0 marks success. Code 3 (update needed)
			// and any other code are only logged, so they neither retry nor set mIsInitSuc.
			switch (initResult.mInitErrCode) {
			case 0: {
				System.out.println("初始化回调:初始化成功");
				// This is the only place the flag is set; initSDK and login both check it.
				mIsInitSuc = true;
			}
				break;
			case 1: {
				System.out.println("初始化回调:初始化网络错误");
				retryInit();
			}
				break;
			case 2: {
				System.out.println("初始化回调:初始化配置错误");
				retryInit();
			}
				break;
			case 3: {
				System.out.println("初始化回调:游戏需要更新");
			}
				break;
			}
		}
	};
	
	// 初始化次数
	private static int mInitCount = 0;
	
	/**
	 * 初始化
	 */
	public static void initSDK(Activity context) {
		//进行游戏初始化操作
		if (!mIsInitSuc) {
			// The result arrives later through mInitObsv. mInitCount is not reset here, so retries
			// are counted across calls.
			GPApiFactory.getGPApi().initSdk(AppActivity.instance, APP_ID, APP_KEY, mInitObsv);
		} else {
			System.out.println("初始化已完成，请调用登录");
		}
		
		
	}
     public static void login(int channel){
    	 // Before initialization completes, login only logs, so the caller gets no login callback.
    	 if (mIsInitSuc) {
    	 GPApiFactory.getGPApi().login(AppActivity.instance, mUserObsv);
    	 }else{
    		 System.out.println("请在初始化成功后再调用登录");
    	 }
    }
	
	private static IGPUploadPlayerInfoObsv mGPUploadPlayerInfoObsv = new IGPUploadPlayerInfoObsv() {
		@Override
		public void onUploadFinish(final GPUploadPlayerInfoResult gpUploadPlayerInfoResult) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	            	// The upload result is only logged, on the main looper, with 0 meaning
	            	// success.
	            	if(gpUploadPlayerInfoResult.mResultCode == 0){
	    				System.out.println("上报数据回调:成功");
	    			}else {
	    				System.out.println("上报数据回调:失败");
	    			}
	            }
	        });
			
		}
	};
	
	private static IGPUserObsv mUserObsv = new IGPUserObsv() {
 		@Override
 		public void onFinish(GPUserResult result) {
 			// Codes other than 0 and 1 match no case and report nothing.
 			switch (result.mErrCode) {
 			case 0: {
 				System.out.println("登录回调:登录成功");
 				 // userId is read before the delayed report, so it is already set when
 				 // AndroidAccount is told of success.
 				 userId = GPApiFactory.getGPApi().getLoginUin();
 	    		 Handler hand = new Handler(Looper.getMainLooper());
 	    		 // Success is reported after 200 ms on the main looper, and player info is
 	    		 // uploaded in the same runnable; failure waits 1000 ms instead.
 	    		 hand.postDelayed(new Runnable() {
 					@Override
 					public void run() {
 						int isSuccess=1;
 						AndroidAccount.doLoginCallback(isSuccess);
 						GPSDKPlayerInfo gpsdkPlayerInfo = new GPSDKPlayerInfo();
 						gpsdkPlayerInfo.mGameLevel = "100";
 						gpsdkPlayerInfo.mPlayerId = "100";
 						gpsdkPlayerInfo.mPlayerNickName = "100";
 						gpsdkPlayerInfo.mServerId = "100";
 						gpsdkPlayerInfo.mServerName = "100";
 						String strlin = "上报的信息为:" + gpsdkPlayerInfo.mGameLevel + ";" + gpsdkPlayerInfo.mPlayerId + ";"
 								+ gpsdkPlayerInfo.mPlayerNickName + ";" + gpsdkPlayerInfo.mServerId + ";"
 								+ gpsdkPlayerInfo.mServerName;
 						System.out.println(strlin);
 						// The outcome of the upload comes back to mGPUploadPlayerInfoObsv.
 						GPApiFactory.getGPApi().uploadPlayerInfo(gpsdkPlayerInfo, mGPUploadPlayerInfoObsv);
 					}
 				}, 200);
 				break;
 			}
 			case 1: {
 				System.out.println("登录回调:登录失败");
 	    		 Handler hand = new Handler(Looper.getMainLooper());
 				hand.postDelayed(new Runnable() {
 					@Override
 					public void run() {
 						int isSuccess=0;
 						AndroidAccount.doLoginCallback(isSuccess);
 						}
 					}, 1000);
 				break;
 			}
 			}
 		}
 	};
 	/**
	 * 退出回调
	 */
 	private static IGPExitObsv mExitObsv = new IGPExitObsv() {
		@Override
		public void onExitFinish(GPExitResult exitResult) {
			// Code 1 ends the process. Codes 7 (dialog closed) and 6 (dialog failed) only log, so
			// the game keeps running.
			switch (exitResult.mResultCode) {
			
			case 1: {
				System.out.println("退出回调:调用退出游戏，请执行退出逻辑");
				 // The process is terminated from inside the callback, so the caller of clickExit
				 // gets no other signal that the game is exiting.
				 android.os.Process.killProcess(android.os.Process.myPid());
	             System.exit(0);
			}	break;
			case 7: {
				System.out.println("退出回调:调用关闭退出弹框");
			}break;
			case 6: {
				System.out.println("退出回调:调用退出弹框失败");
			}break;
			}
		}
	};
	
	/**
	 * Only starts the SDK's exit flow; whether the game quits is decided later in mExitObsv.
	 */
	public static void clickExit(Activity context) {
		//调用退出
		GPApiFactory.getGPApi().exit(mExitObsv);
	}
	// ==============生命周期管理==============
		public static void doOnStart(Activity context) {
			// Each hook below forwards its matching Activity lifecycle event to the SDK along with
			// the given Activity.
			GPApiFactory.getGPApi().onStart(context);
		};

		public static void doOnRestart(Activity context) {
			GPApiFactory.getGPApi().onRestart(context);
		};

		public static void doOnResume(Activity context) {
			GPApiFactory.getGPApi().onResume(context);
		}

		public static  void doOnNewIntent(Activity context) {
			GPApiFactory.getGPApi().onNewIntent(context);
		};

		public static void doOnPause(Activity context) {
			GPApiFactory.getGPApi().onPause(context);
		}

		public static void doOnStop(Activity context) {
			GPApiFactory.getGPApi().onStop(context);
		}

		public static void doOnDestory(Activity context) {
			GPApiFactory.getGPApi().onDestroy(context);
		}

		public  static void doOnActivityResult(int requestCode, int resultCode, Intent data) {
			// Unlike the other hooks, this one passes AppActivity.instance instead of a parameter.
			GPApiFactory.getGPApi().onActivityResult(AppActivity.instance,requestCode, resultCode, data);
		}
    
	public boolean mIsTest = true;
    
}
