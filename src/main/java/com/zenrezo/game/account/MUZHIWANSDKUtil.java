/*
 * Drives Muzhiwan login. initSdk builds the handler and starts the SDK, login asks the SDK for a
 * token, and an HTTP lookup turns that token into a user id before AndroidAccount.doLoginCallback
 * reports 1 or 0. initSdk must run first, because the login callback dispatches through mHandler.
 * The token and user id live in static fields shared by these steps, and a progress dialog on the
 * main thread covers the lookup.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zenrezo.game.util.Util;
import com.avos.avoscloud.LogUtil;
import com.muzhiwan.sdk.core.MzwSdkController;
import com.muzhiwan.sdk.core.callback.MzwInitCallback;
import com.muzhiwan.sdk.core.callback.MzwLoignCallback;
import com.nearme.game.sdk.GameCenterSDK;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class MUZHIWANSDKUtil {

	private static final int MSG_LOGIN = 1;

	private static final String APP_KEY = "YOUR_MZW_APP_KEY";

	private static final String TAG = "MUZHIWANSDKUtil";

	public static String userId = "0";

	public static int retCode = -1;
	public static Handler mHandler = null;
	static ProgressDialog mAutoLoginWaitingDlg = null;

	protected static String mAccessToken = null;

	public static void initSdk(Context context) {

		LogUtil.log.d(TAG, "MUZHIWANSDKUtil initSdk");

		// A Handler built with no looper argument binds to the calling thread's looper, so initSdk
		// must be called on a thread that has one.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				LogUtil.log.d(TAG, "handleMessage " + msg);
				switch (msg.what) {
				case MSG_LOGIN: {
					// Code 1 carries the access token in obj and moves on to the user lookup. Code
					// 4 (cancel) and every other code except 6 report failure. Code 6 is only
					// logged, so no callback is made.
					if (msg.arg1 == 1) {
						LogUtil.log.d(TAG, "登录成功");
						mAccessToken = (String) msg.obj;
						getUserId();
					} else if (msg.arg1 == 6) {
						LogUtil.log.d(TAG, "注销?? \u00a06");
					} else if (msg.arg1 == 4) {
						LogUtil.log.d(TAG, "取消登录");
						boolean isSuccess = false;
						AndroidAccount.doLoginCallback(isSuccess ? 1 : 0);
					} else {
						LogUtil.log.d(TAG, "登录失败");
						boolean isSuccess = false;
						AndroidAccount.doLoginCallback(isSuccess ? 1 : 0);

					}

					break;
				}

				}
			}
		};

		// The cast requires context to be an Activity; the init result is only logged.
		MzwSdkController.getInstance().init((Activity) context,
				1, new MzwInitCallback() {
					@Override
					public void onResult(int code, String msg) {
						Log.i(TAG, msg + "..");
					}
				});

	}

	public static void doOnResume(Activity activity) {

		GameCenterSDK.getInstance().onResume(activity);

	}

	public static void doOnPause(Activity activity) {
		GameCenterSDK.getInstance().onPause();
	}

	public static void doOnDestroy(Activity activity) {
		MzwSdkController.getInstance().destory();
	}

	public static void doSdkLogout() {
		// Posting to the main looper makes doLogout run on the UI thread, whatever thread calls
		// this.
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {

			@Override
			public void run() {
				MzwSdkController.getInstance().doLogout();
			}
		});

	}

	public static void login(int channel) {
		LogUtil.log.d(TAG, "login");
		doSDKlogin();
	}

	public static void clickExit(Activity activity) {

	}

	public static void doSDKlogin() {
		MzwSdkController.getInstance().doLogin(new MzwLoignCallback() {
			@Override
			public void onResult(int code, String msg) {
				LogUtil.log.d(TAG, "login success-----back with client----code:"
						+ code + "--------msg:" + msg);
				Message message = new Message();
				message.what = MSG_LOGIN;
				message.arg1 = code;
				message.obj = msg;
				// handleMessage is called directly, not sent, so the message is handled at once on
				// whatever thread the SDK uses for this callback.
				mHandler.handleMessage(message);
			}
		});
	}

	private static void getUserId() {
		// The dialog is posted to the main thread, while the lookup runs on a new thread so the
		// network call stays off the UI thread.
		startWaiting("Loading...");
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The Muzhiwan user API, reached through the setting cave.channel.server (this machine by default).
				String url = System.getProperty("cave.channel.server", "http://127.0.0.1:8310") + "/oauth2/getuser.php";

				// Uses the token saved by the handler's code-1 branch together with APP_KEY.
				String str = "token=" + mAccessToken + "&appkey="
						+ APP_KEY;

				String jsonStr = Util.sendGet(url, str);

				LogUtil.log.d(TAG, "getUserId jsonStr: " + jsonStr);

				// A parse failure leaves jsonObj null, which is handled the same way as a missing
				// response.
				Map<String, Object> jsonObj = null;
				try {
					jsonObj = (Map<String, Object>) JSON.parse(jsonStr);
				} catch (Exception e) {
					LogUtil.log.d(TAG, "getUserId parse exception: " + e);
				}

				boolean isSuccess = false;
				if (jsonObj != null) {
					Map<String, Object> userMap = (Map<String, Object>) jsonObj
							.get("user");
					// For example, {"user":{"uid":"42"}} sets userId to "42" and reports success,
					// while {} leaves no user map, so the id is empty and the result is failure.
					userId = (userMap != null) ? (String) userMap.get("uid") : "";
					LogUtil.log.d(TAG, "getUserId userId: " + userId);

					if ((userId != null) && (userId != "")
							&& (!userId.equals(""))) {
						isSuccess = true;
					} else {
						isSuccess = false;
					}
				} else {
					userId = "";
					isSuccess = false;
				}

				// The dismissal is posted, so it may run after the login callback below.
				stopWaiting();

				AndroidAccount.doLoginCallback(isSuccess ? 1 : 0);

			}
		}).start();

	}

	public static void startWaiting(final String message) {
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {

			@Override
			public void run() {
				// Any dialog still showing is dismissed first, so mAutoLoginWaitingDlg holds at
				// most one waiting dialog.
				if (mAutoLoginWaitingDlg != null
						&& mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
					mAutoLoginWaitingDlg = null;
				}
				System.err.println("MSDK \u00a0startWaiting will run");

				// Built on AppActivity.instance, which must be set before a user lookup starts.
				mAutoLoginWaitingDlg = new ProgressDialog(AppActivity.instance);
				mAutoLoginWaitingDlg.setCanceledOnTouchOutside(false);
				mAutoLoginWaitingDlg.setMessage(message);
				mAutoLoginWaitingDlg.show();
			}
		});
	}

	public static void stopWaiting() {
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {

			@Override
			public void run() {
				// When no dialog is showing this does nothing, so extra calls have no effect.
				if (mAutoLoginWaitingDlg != null
						&& mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
					mAutoLoginWaitingDlg = null;
				}

			}
		});
	}

}
