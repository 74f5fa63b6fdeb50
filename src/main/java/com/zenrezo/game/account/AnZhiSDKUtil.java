/*
 * Connects the game to the AnzhiUserCenter SDK: initSdk fills a CPInfo, registers the static
 * callbacks below and shows the floating icon, and login then opens the SDK's login screen on the
 * main thread. Login results arrive as JSON in mCallback, which stores the uid in userId, reports
 * to AndroidAccount.doLoginCallback and posts messages to mHandler. clickExit starts the SDK's
 * exit flow, and the SDK's exit callback calls AndroidAccount.doExitGame. initSdk must run before
 * login or clickExit, because they and the callbacks rely on mAnzhiCenter and mActivity, which it
 * sets.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.anzhi.usercenter.sdk.AnzhiUserCenter;
import com.anzhi.usercenter.sdk.inter.AnzhiCallback;
import com.anzhi.usercenter.sdk.inter.AzOutGameInter;
import com.anzhi.usercenter.sdk.inter.InitSDKCallback;
import com.anzhi.usercenter.sdk.inter.KeybackCall;
import com.anzhi.usercenter.sdk.inter.UploadScoreCallback;
import com.anzhi.usercenter.sdk.item.CPInfo;
import com.anzhi.usercenter.sdk.item.UserGameInfo;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AnZhiSDKUtil {
    private static AnzhiUserCenter mAnzhiCenter;
    private static String loginName;
    //安智的
    private static String Appkey="YOUR_ANZHI_APP_KEY";
    private static String AppSecret="YOUR_ANZHI_APP_SECRET";
    public static UploadScoreCallback mUploadScoreCallback;

    public static InitSDKCallback minitSDKCallback = new InitSDKCallback(){
        public void initSdkCallcack() {
        }
    };

    /**
     * The SDK calls this after azoutGame in clickExit, and it exits through mActivity, so it
     * depends on initSdk having set that field.
     */
    public static AzOutGameInter mAzOutGameInter = new AzOutGameInter() {
        public void azOutGameInter() {
            AndroidAccount.doExitGame(mActivity);
        }
    };

    public static KeybackCall mKeybackCall = new KeybackCall(){
        public void KeybackCall(String StringResult) {
        }
    };

    static Context mContext=null;
    static Activity mActivity=null;
    /**
     * Starts as "0", takes the uid after a login with code 200, and is set to an empty string
     * after a login with any other code.
     */
    public static String userId = "0";
    static AnzhiCallback mCallback = new AnzhiCallback() {
        @Override
        public void onCallback(CPInfo info, String result) {
            System.out.println("result " + result);
            try {
                JSONObject json = new JSONObject(result);
                // Only key_logout and key_login are acted on; any other key does nothing, and
                // malformed JSON is caught below with userId unchanged.
                String callback_key = json.optString("callback_key");
                if ("key_logout".equals(callback_key)) {
                    mHandler.sendEmptyMessage(2);
                } else if ("key_login".equals(callback_key)) {
                    int code = json.optInt("code");
                    String code_desc = json.optString("code_desc");
                    loginName = json.optString("login_name");
                    String uid = json.optString("uid");
                    System.out.println("json.optString(uid)" +json.optString("uid"));
                    // For example, code 200 with uid "123" sets userId to "123" and reports
                    // success 200 ms later, while code 500 sets userId to "" and reports failure
                    // at once.
                    if (code == 200) {
                        mHandler.sendEmptyMessage(1);
                        userId = uid;
                        // The success report is posted to the main looper with a 200 ms delay,
                        // whereas the failure branch calls doLoginCallback directly on the thread
                        // running this callback.
                        Handler hand = new Handler(Looper.getMainLooper());
                        hand.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int isSuccess = 1;
                                AndroidAccount.doLoginCallback(isSuccess);
                            }
                        }, 200);
                    } else {
                        System.out.println("登录账号与上次不符，请重新登录");
                        // Message 2 carries code_desc as its obj, but case 2 in handleMessage only
                        // prints a line.
                        mHandler.obtainMessage(2, code_desc).sendToTarget();
                        userId = "";
                        int isSuccess = 0;
                        AndroidAccount.doLoginCallback(isSuccess);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 is sent after a code 200 login and submits game info for
                    // mActivity, so initSdk must have set mActivity before any login result
                    // arrives.
                    UserGameInfo info = new UserGameInfo();
                    String GameArea = info.getGameArea();
                    String GameLevel = info.getGameLevel();
                    String NickName = info.getNickName();
                    String uid = info.getUid();
                    String UserRole = info.getUserRole();
                    String Memo = info.getMemo();
                    info.setAppName("贪懒洞窟");
                    info.setGameArea(GameArea);
                    info.setGameLevel(GameLevel);
                    info.setMemo(Memo);
                    info.setNickName(NickName);
                    info.setUid(uid);
                    info.setUserRole(UserRole);
                    AnzhiUserCenter.getInstance().submitGameInfo(mActivity, info);
                    break;
                case 2:
                    System.out.println("AAAAAAAA");
                    break;
            }
        }
    };

    /**
     * Must be called before login and clickExit, since it sets mActivity and mAnzhiCenter.
     * Registering mCallback here is what sends login results back into this class.
     */
    public static void initSdk(Activity context){
        mActivity = context;
        CPInfo info = new CPInfo();
        info.setAppKey(Appkey);
        info.setSecret(AppSecret);
        info.setChannel("AnZhi");
        info.setGameName("贪懒洞窟");
        info.setGameType(1);
        info.setRank(false);
        info.setBindAccount(true);

        mAnzhiCenter = AnzhiUserCenter.getInstance();
        mAnzhiCenter.azinitSDK(context, info, minitSDKCallback, mAzOutGameInter);
        mAnzhiCenter.setKeybackCall(mKeybackCall);
        mAnzhiCenter.setCallback(mCallback);
        mAnzhiCenter.setUploadScoreCallback(mUploadScoreCallback);
        //设置游戏屏幕方向
        mAnzhiCenter.setActivityOrientation(4);
        mAnzhiCenter.showFloaticon();
        System.out.println("初始化成功！！！");
     }

    /**
     * Posts to the main looper so the SDK's login screen opens on the UI thread whatever thread
     * calls this. It uses AppActivity.instance, not the activity given to initSdk.
     */
    public static void login(final int channel){
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable() {
        public void run() {
        mAnzhiCenter.login(AppActivity.instance, true);
        }
        });
    }

    public static void clickExit(final Activity context){
        // Does not exit by itself: the game only closes when the SDK later calls mAzOutGameInter.
        mAnzhiCenter.azoutGame();
    }

}
