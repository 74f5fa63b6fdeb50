/*
 * Wraps the DKPlatform SDK for startup, login, account switching, exit and usage statistics.
 * initSDK starts the platform, and its callback runs initAds when the reply carries function code
 * 5001. initLogin, login and switchAccount each build a listener and then post the SDK call to the
 * main looper. Each listener parses the JSON reply, updates the shared userId and reports to its
 * own AndroidAccount callback: doAuthCallback, doLoginCallback or doSwitchAccountCallback. Every
 * SDK call except clickExit and the statistics hooks uses AppActivity.instance, and those three
 * use the activity passed in.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.duoku.platform.single.DKPlatform;
import com.duoku.platform.single.DKPlatformSettings;
import com.duoku.platform.single.callback.IDKSDKCallBack;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class BaiduSDKUtil {
    private static final String TAG ="BaiduSDKUtil";
    /**
     * The listener fields are replaced on each call. The posted runnable reads the field only when
     * it runs, so two calls made before the first runnable runs both give the SDK the newer
     * listener.
     */
    private static IDKSDKCallBack loginlistener;
    private static IDKSDKCallBack authlistener;


    /**
     * Shared by all three listeners: it starts at "0" and is set either to bd_uid or back to "0",
     * depending on the function code.
     */
    public static String userId = "0";
    private static IDKSDKCallBack switchAccountlistener;

    public static void initSDK()
    {        System.out.println("======BaiduSDKUtil initSDK=====");
        IDKSDKCallBack initcompletelistener = new IDKSDKCallBack() {

            @Override
            public void onResponse(String paramString) {
                try {
                    JSONObject jsonObject = new JSONObject(paramString);
                    // getInt throws if function_code is missing or not a number; the catch below
                    // only prints the trace, so initAds is never started.
                    int mFunctionCode = jsonObject.getInt("function_code");
                    Log.d(TAG, "initSDK " + paramString);
                    // 初始化成功后初始化广告
                    if (mFunctionCode == 5001) {
                        initAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        DKPlatform.getInstance().init(AppActivity.instance, false,
                DKPlatformSettings.SdkMode.SDK_PAY, null, null,
                initcompletelistener);

    }


    /**
     * Called only from initSDK's callback after code 5001. Its own response is logged as success
     * whatever it contains.
     */
    public static void initAds(){
        DKPlatform.getInstance().bdgameInit(AppActivity.instance, new IDKSDKCallBack() {

            @Override
            public void onResponse(String paramString) {
                Log.d(TAG, "bggameInit success" );
            }
        });
    }




    /**
     * Runs the SDK's init-time authentication and reports through doAuthCallback; isAutoLogin is 1
     * in every branch.
     */
    public static void initLogin(){
        Log.d(TAG, "initLogin " );
        authlistener = new IDKSDKCallBack() {
            @Override
            public void onResponse(String paramString) {
                Log.d(TAG, "initLogin paramString:" + paramString);
                try {
                    JSONObject jsonObject = new JSONObject(paramString);
                    int mFunctionCode = jsonObject.getInt("function_code");
                    // bd_uid is read with getString before the code is checked, so a reply without
                    // bd_uid throws, is caught, and sends no callback, even for code 7001.
                    String bduid = jsonObject.getString("bd_uid");
                    // Codes 7000 and 7007 store bd_uid and report success, 7001 resets userId to
                    // "0" and reports failure, and any other code sends nothing. For example,
                    // {"function_code":7001,"bd_uid":""} gives userId "0" and doAuthCallback(0,
                    // 1).
                    if (mFunctionCode == 7000) {
                        userId = bduid;
                        int isSuccess = 1;
                        int isAutoLogin = 1;
                        AndroidAccount.doAuthCallback(isSuccess, isAutoLogin);
                    } else if (mFunctionCode == 7001) {
                        userId = "0";
                        int isSuccess = 0;
                        int isAutoLogin = 1;
                        AndroidAccount.doAuthCallback(isSuccess, isAutoLogin);
                    } else if (mFunctionCode == 7007) {
                        userId = bduid;
                        int isSuccess = 1;
                        int isAutoLogin = 1;
                        AndroidAccount.doAuthCallback(isSuccess, isAutoLogin);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable() {
            public void run() {
                DKPlatform.getInstance().invokeBDInit(AppActivity.instance, authlistener);
            }
        });
    }
    /**
     * doExitGame runs from the SDK's response whatever that response contains, so the game closes
     * only after the SDK's exit flow has replied.
     */
    public static void clickExit(final Activity context){
        DKPlatform mDKPlatform = DKPlatform.getInstance();
        mDKPlatform.bdgameExit(context, new IDKSDKCallBack() {

            @Override
            public void onResponse(String paramString) {
                AndroidAccount.doExitGame(context);
            }
        });
    }

    /**
     * Resumes the SDK's usage statistics for the given activity; baiduOnPause pauses them.
     */
    public static void baiduOnResume(Activity context) {
        // 百度统计
        DKPlatform.getInstance().resumeBaiduMobileStatistic(context);
    }

    public static void baiduOnPause(Activity context) {
        // 百度统计
        DKPlatform.getInstance().pauseBaiduMobileStatistic(context);
    }

    /**
     * Hands off to doSdkLogin. The login screen opens later on the main thread, and the result
     * comes back through doLoginCallback.
     */
    public static void login(final int channel){
        doSdkLogin(channel);
    }

    public static void doSdkLogin(int channel){
        loginlistener = new IDKSDKCallBack() {
            @Override
            public void onResponse(String paramString) {
                Log.d(TAG,"initLogin paramString:" + paramString);
                try {
                    JSONObject jsonObject = new JSONObject(paramString);
                    int mFunctionCode = jsonObject.getInt("function_code");
                    String bduid = jsonObject.getString("bd_uid");
                    // Code 7000 stores bd_uid, so bd_uid "abc" gives userId "abc" and
                    // doLoginCallback(1). Unlike in initLogin, code 7007 here sets userId to "0"
                    // but still reports success.
                    if (mFunctionCode == 7000) {
                        userId = bduid;
                        int isSuccess = 1;
                        AndroidAccount.doLoginCallback(isSuccess);
                    } else if (mFunctionCode == 7001) {
                        userId = "0";
                        int isSuccess = 0;
                        AndroidAccount.doLoginCallback(isSuccess);
                    } else if (mFunctionCode == 7007) {
                        userId = "0";
                        int isSuccess = 1;
                        AndroidAccount.doLoginCallback(isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable() {
            public void run() {
                DKPlatform.getInstance().invokeBDLogin(AppActivity.instance, loginlistener);
            }
        });
    }

    public static void switchAccount(){
        doSdkSwitchAccount();
    }



    /**
     * Calls invokeBDLogin, the same SDK call that doSdkLogin uses, but with its own listener, so
     * the result goes to doSwitchAccountCallback instead.
     */
    public static void doSdkSwitchAccount(){
        switchAccountlistener = new IDKSDKCallBack() {
            @Override
            public void onResponse(String paramString) {
                Log.d(TAG,"switch paramString:" + paramString);
                try {
                    JSONObject jsonObject = new JSONObject(paramString);
                    int mFunctionCode = jsonObject.getInt("function_code");
                    String bduid = jsonObject.getString("bd_uid");
                    // Same mapping as in doSdkLogin: 7000 keeps bd_uid, 7001 fails with "0", 7007
                    // succeeds with "0", and any other code is ignored.
                    if (mFunctionCode == 7000) {
                        userId = bduid;
                        int isSuccess = 1;
                        AndroidAccount.doSwitchAccountCallback(isSuccess);

                    } else if (mFunctionCode == 7001) {
                        userId = "0";
                        int isSuccess = 0;
                        AndroidAccount.doSwitchAccountCallback(isSuccess);
                    } else if (mFunctionCode == 7007) {
                        userId = "0";
                        int isSuccess = 1;
                        AndroidAccount.doSwitchAccountCallback(isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Posted so that the SDK runs on the main thread; the runnable reads switchAccountlistener
        // at the moment it runs.
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable() {
            public void run() {
                DKPlatform.getInstance().invokeBDLogin(AppActivity.instance, switchAccountlistener);
            }
        });
    }

}
