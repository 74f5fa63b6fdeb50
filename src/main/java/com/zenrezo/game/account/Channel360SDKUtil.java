/*
 * Bridges game login, account switching, exit and level and payment stats to the 360 game center
 * SDK through Matrix. Login and switch post to the main looper, build a ContainerActivity intent
 * and hand it to Matrix with a callback. That callback parses the JSON reply and reports a cancel
 * or an offline-mode result straight to AndroidAccount. For online mode it stores the token in
 * mAccessToken and calls getUserId, whose type argument picks which AndroidAccount callback
 * receives the lookup result. getUserId reads mAccessToken, so it depends on a callback having set
 * the token just before.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zenrezo.game.util.Util;
import com.avos.avoscloud.LogUtil;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.stat.QHStatDo;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class Channel360SDKUtil {
    /**
     * Values for the channel argument of login and doSdkLogin; getUserId reuses the same two
     * constants to choose between the login and switch-account game callbacks.
     */
    public static final int LOGIN_NORMAL = 1;
    public static final int LOGIN_QUEST = 2;
    public static final String TAG = "Channel360SDKUtil";
    /**
     * Stays "0" until an online login's user lookup returns a reply that parses and holds an id.
     */
    public static String userId = "0";

    public static void login(int channel)
    {
    	Channel360SDKUtil.doSdkLogin(channel);
    }
    
    public static void switchAccount()
    {
    	Channel360SDKUtil.doSdkSwitchAccount();
    }
    
    /**
     * Posting to the main looper starts the SDK screen on the UI thread whatever thread calls in.
     * A channel of 1 gives support_offline false and 2 gives true; any other value also leaves it
     * false.
     */
    public static void doSdkLogin(final int channel) {
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run() {
            	boolean isOfflineMode = false;
            	if (channel == LOGIN_NORMAL) {
            		isOfflineMode = false;
            	} else if (channel == LOGIN_QUEST) {
            		isOfflineMode = true;
            	}
            	Intent intent = getLoginIntent(isOfflineMode);
        		IDispatcherCallback callback = mLoginCallback;
        		Matrix.execute(AppActivity.instance, intent, callback);
            }
        });
    }

    /**
     * Same main-thread posting as doSdkLogin, but replies go to mSwitchCallback, which reports
     * through doSwitchAccountCallback instead of doLoginCallback.
     */
    public static void doSdkSwitchAccount() {
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run() {
        		Intent intent = getSwitchAccountIntent();
        		IDispatcherCallback callback = mSwitchCallback;
        		Matrix.invokeActivity(AppActivity.instance, intent, callback);
            }
        });
    }

    /**
     * Unlike login and switch, this runs on the calling thread, not a main-looper post; the button
     * choice arrives in mQuitCallback.
     */
    public static void clickExit(Activity context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", false);
        bundle.putInt("function_code", 2050);
        bundle.putString("ui_background_pictrue", "");

        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);

        IDispatcherCallback callback = mQuitCallback;
        Matrix.invokeActivity(context, intent, callback);
    }
    
    /**
     * At most one dialog is referenced here, and startWaiting and stopWaiting only touch it from
     * main-thread runnables.
     */
    static ProgressDialog mAutoLoginWaitingDlg = null;
    /**
     * Set by the login and switch callbacks and read later from getUserId's worker thread; when it
     * is null or empty, no online lookup is started.
     */
    protected static String mAccessToken = null;
    
    private static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        	Log.d(TAG, "非离线模式 onFinished!");
        	// A reply with no errno, or errno -1, counts as cancelled and reports 0 at once
        	// without its data being read.
        	if (isCancelLogin(data)) {
        		AndroidAccount.doLoginCallback(0);
        	} else {
        		try {
                	JSONObject resp = new JSONObject(data);
                	// getJSONObject throws when data is absent, which lands in the catch below and
                	// reports nothing to AndroidAccount. The same happens for a reply that is not
                	// JSON, because isCancelLogin returns false for it.
                	JSONObject dataJson = resp.getJSONObject("data");
                	String mode = dataJson.optString("mode", "");
                	//离线、在线
                	if(!TextUtils.isEmpty(mode) && mode.equals("offline")){
                		Log.d(TAG, "离线模式," + data);
                		Log.d(TAG, "login success in offline mode, data: " + data);
                		AndroidAccount.doLoginCallback(1);
                	} else{
                		Log.d(TAG, "非离线模式,");
                		mAccessToken = parseAccessTokenFromLoginResult(data);
                		// parseAccessTokenFromLoginResult returns null on any parse failure, and
                		// isEmpty treats null and "" alike, so both cases report 0.
                		if(!TextUtils.isEmpty(mAccessToken)) {
                			// The game callback is deferred here: getUserId reports 1 or 0 from
                			// its worker thread once the user lookup finishes.
                			getUserId(Channel360SDKUtil.LOGIN_NORMAL);
                		}else{
                			AndroidAccount.doLoginCallback(0);
                    		Log.d(TAG, "非离线模式,get access_token failed!");
                		}
                	}
                } catch (Exception e) {
                    Log.e(TAG, "mLoginCallbackSupportOffline exception", e);
                }
        	}
        }
    };

    private static IDispatcherCallback mSwitchCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        	Log.d(TAG, "mSwitchCallback   onFinished!");
        	if (isCancelLogin(data)) {
        		AndroidAccount.doSwitchAccountCallback(0);
        	} else {
        		try {
                	JSONObject resp = new JSONObject(data);
                	JSONObject dataJson = resp.getJSONObject("data");
                	String mode = dataJson.optString("mode", "");
                	//离线、在线
                	if(!TextUtils.isEmpty(mode) && mode.equals("offline")){
                		Log.d(TAG, "离线模式," + data);
                		Log.d(TAG, "doSwitchAccountCallback success in offline mode, data: " + data);
                		AndroidAccount.doSwitchAccountCallback(1);
                	} else{
                		Log.d(TAG, "非离线模式,");
                		mAccessToken = parseAccessTokenFromLoginResult(data);
                		if(!TextUtils.isEmpty(mAccessToken)) {
                			// getUserId sends every type other than LOGIN_NORMAL to
                			// doSwitchAccountCallback, so LOGIN_QUEST here selects the switch
                			// path.
                			getUserId(Channel360SDKUtil.LOGIN_QUEST);
                		}else{
                			AndroidAccount.doSwitchAccountCallback(0);
                    		Log.d(TAG, "非离线模式,get access_token failed!");
                		}
                	}
                } catch (Exception e) {
                    Log.e(TAG, "switchCallbackSupportOffline exception", e);
                }
        	}
        }
    };
    
    /**
     * 退出游戏的回调。按钮标识为0时不退出，其余情况退出游戏。
     */
    private static IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            //data中包含按钮描述和按钮ID
            try {
            	JSONObject json = new JSONObject(data);
				// A reply without which reads as -1 and takes the default branch, exiting just
				// like any nonzero id; only 0 keeps the game running.
				int which = json.optInt("which", -1);
				String label = json.optString("label");
				LogUtil.log.d(TAG, "按钮标识：" + which + "，按钮描述:" + label);
				switch (which) {
				case 0:
					break;
				default://当用户点击退出游戏时，调用该处。
					AndroidAccount.doExitGame(AppActivity.instance);
					break;
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true only when data parses and errno is missing or -1, for example {"errno":-1} or
     * {}. Both {"errno":0} and unparsable data return false.
     */
    private static boolean isCancelLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno", -1);
            if (-1 == errno) {
                LogUtil.log.d(TAG, "isCancelLogin " + data);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }
    
	/**
	 * Any dialog already showing is dismissed first, so only one stays referenced; one that exists
	 * but is not showing is simply replaced.
	 */
	public static void startWaiting(final String title) {
		final String msg = title;
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			public void run() {
				if (mAutoLoginWaitingDlg != null
						&& mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
					mAutoLoginWaitingDlg = null;
				}

				System.err.println("MSDK  "+"startWaiting will run");
				mAutoLoginWaitingDlg = new ProgressDialog(AppActivity.instance);
				mAutoLoginWaitingDlg.setCanceledOnTouchOutside(false);
				mAutoLoginWaitingDlg.setMessage(msg);
				mAutoLoginWaitingDlg.show();
			}

		});
	}

	/**
	 * This is posted to the main looper like startWaiting, so a stop called right after a start
	 * runs after it and dismisses the new dialog.
	 */
	public static void stopWaiting() {
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			public void run() {
				if (mAutoLoginWaitingDlg != null
						&& mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
					mAutoLoginWaitingDlg = null;
				}
			}

		});
	}
	
	/**
	 * Shows the waiting dialog, then makes the network request on a new thread. The game callback
	 * is called from that worker thread. isSuccess is 1 only when the reply parses to a non-null
	 * value that holds an id.
	 */
	public static void getUserId(final int type) {
		startWaiting("Loading...");
		new Thread(new Runnable() {
            @Override
            public void run() {
                // The 360 open API, reached through the setting cave.channel.server (this machine by default).
                String openApiUrl = System.getProperty("cave.channel.server", "http://127.0.0.1:8310") + "/user/me.json";

                String params = "access_token=" + mAccessToken + "&fields=id,name,avatar,sex,area";

                String res = Util.sendGet(openApiUrl, params);
                //解析返回的json
                int isSuccess = 0;
                // The unchecked cast sits inside the try. A reply that parses to something other
                // than a map, such as a JSON array, is caught, leaves jsonMap null and gives
                // isSuccess 0.
                Map<String, Object> jsonMap = null;
                try {
                	jsonMap = (Map<String, Object>) JSON.parse(res);
                } catch (Exception e) {
                	Log.e(TAG, "getUserId parse exception", e);
                }
                if (jsonMap != null && jsonMap.get("id") != null) {
                	isSuccess = 1;
                	userId = (String) jsonMap.get("id");
                	LogUtil.log.d(TAG, "getUserId userId: " + userId);
                }
                // The dialog is dismissed before the game callback, whether the lookup succeeded
                // or not.
                stopWaiting();
                // LOGIN_NORMAL goes to the login callback; any other value, including LOGIN_QUEST
                // from mSwitchCallback, goes to the switch callback.
                if(type == LOGIN_NORMAL){
                	AndroidAccount.doLoginCallback(isSuccess);
                } else {
                	AndroidAccount.doSwitchAccountCallback(isSuccess);
                }
            }
        }).start();
	}

	/**
	 * Expects the shape {"data":{"access_token":"..."}}. A missing data object or token throws
	 * inside the try and yields null.
	 */
	private static String parseAccessTokenFromLoginResult(String loginRes) {
        //通过登录回调的data串，解析出access_token参数值
        String accessToken = null;
        try {
            JSONObject jsonRes = new JSONObject(loginRes);

            JSONObject dataJson = jsonRes.getJSONObject("data");
            accessToken = dataJson.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessToken;
    }

    /**
     * Only support_offline varies between calls, taken from the channel in doSdkLogin; the other
     * extras are fixed.
     */
    private static Intent getLoginIntent(boolean isOfflineMode) {
        Intent intent = new Intent(AppActivity.instance, ContainerActivity.class);

        intent.putExtra("screen_orientation", false);
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", false);

        //是否支持单机模式
        intent.putExtra("support_offline", isOfflineMode);
        intent.putExtra("show_autologin_switch", true);//是否显示自动登录选择框
        intent.putExtra("hide_wellcom", false);
        intent.putExtra("autologin_noui", false);
        intent.putExtra("show_dlg_on_failed_autologin", false);

        intent.putExtra("social_share_debug", false);
        
        return intent;
    }

    /**
     * support_offline is always false here, and the autologin extras set in getLoginIntent are not
     * set.
     */
    private static Intent getSwitchAccountIntent() {
        Intent intent = new Intent(AppActivity.instance, ContainerActivity.class);
        intent.putExtra("screen_orientation", false);
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", false);
        intent.putExtra("support_offline", false);
        intent.putExtra("hide_wellcom", false);
        intent.putExtra("social_share_debug", false);
        return intent;
    }
    
    /**
     * Each JNI_ method passes its arguments unchanged to the QHStatDo call of the same name,
     * without checks.
     */
    public static void JNI_startLevel(String level)
    {
    	QHStatDo.startLevel(level);
    }
    
    public static void JNI_finishLevel(String level)
    {
    	QHStatDo.finishLevel(level);
    }
    
    public static void JNI_failLevel(String level, String reason)
    {
    	QHStatDo.failLevel(level, reason);
    }
    
    public static void JNI_pay(int cash, int coin, int source)
    {
    	QHStatDo.pay(cash, coin, source);
    }
    
    public static void JNI_use(String name, int number, int coin)
    {
    	QHStatDo.use(name, number, coin);
    }
    
    public static void JNI_role(String name)
    {
    	QHStatDo.role(name);
    }
}
