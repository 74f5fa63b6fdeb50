/*
 * Connects a cocos2d-x game to the Tencent MSDK login platform, Midas payment, the video ad SDK
 * and TDataMaster event reporting, all through static methods and shared static fields.
 * initTencent must run first, because it stores the Activity that the waiting dialog, wake-up
 * handling and onDestroy use. login, autoLogin and LoginWithLocalInfo each show a progress dialog
 * and arm a 30-second timer. If the timer fires, judgeAutorize reads the stored login record and
 * reports through handleAutorizeCallBack, which on success starts Midas and registers the user
 * with the ad SDK and TDataMaster. getLocalData refreshes the shared openID and token that these
 * reports and the VIP request read, and results for native code are queued onto the GL thread.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zenrezo.game.pay.TencentMidas;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.ToastUtil;
import com.zenrezo.game.util.Util;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.api.eWechatScene;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.tools.Logger;
import com.tencent.singlegame.adsdk.AdSDK;
import com.tencent.tdm.TDataMaster;
import com.tencent.tdm.defines.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

public class TencentMsdk
{
    /**
     * Null until initTencent stores it; startWaiting builds its ProgressDialog on it, and
     * onDestroy passes it back to MSDK.
     */
    private static Activity mActivity = null;
    /**
     * Read and written only inside runnables posted to the main looper, so only the UI thread
     * touches it and at most one dialog is tracked at a time.
     */
    private static ProgressDialog mAutoLoginWaitingDlg = null;
    /**
     * One Timer shared by every countdown; its tasks run on the Timer's own background thread, not
     * the UI thread.
     */
    private static final Timer timer = new Timer();
    /**
     * The timeout task currently armed, kept so that endCountDown can cancel it before a new one
     * is scheduled.
     */
    private static TimerTask countDownTask = null;
    public static boolean clickLogin = false;
    /**
     * Set by isAutorize and consumed by the next handleAutorizeCallBack, which alone decides
     * whether a result is forwarded to AndroidAccount.
     */
    public static boolean clickAutorize = false;
    /**
     * Together with a non-null wakeUpRet, this makes the next login take the WGSwitchUser path;
     * login clears it as soon as that path is entered.
     */
    public static boolean isSwitchAccount = false;
    private String LANG = "cpp";
    /**
     * Only its platform field is read here, when a switch-user attempt fails; login sets it back
     * to null afterwards.
     */
    public static WakeupRet wakeUpRet = null;
    /**
     * Overwritten from the MSDK login record by getLocalData and requestXinyue; read by
     * handleAutorizeCallBack for ad and TDataMaster registration and by the VIP request.
     */
    public static String openID;
    public static String token = "";

/***********************************************参数信息**************************************************************/
    public static String qqAppId = "YOUR_QQ_APP_ID";
    /**
     * Besides being handed to MSDK in initTencent, this key signs the VIP query: the sig parameter
     * is the MD5 of this key followed by the timestamp.
     */
    public static String qqAppKey = "YOUR_QQ_APP_KEY";
    /**
     * Used both in the MSDK config and as the app id passed to AdSDK.setLoginData for WeChat and
     * guest users.
     */
    public static String wxAppId = "YOUR_WX_APP_ID";
    public static String wxAppKey = "YOUR_WX_APP_KEY";
    public static String msdkKey = "YOUR_MSDK_KEY";


    //提示授权（授权成功 1 失败 0）
    public static void handleAutorizeCallBack(final int success, final int channel){
        //初始化MIDAS支付
        if(success == 1) {
            // Runs on every success report, before the main-thread work is posted, so repeated
            // successes call init again.
            TencentMidas.getInstanse().init();
            // The caller may be the Timer thread (through judgeAutorize), so the SDK registration
            // is moved onto the main looper.
            Handler hand = new Handler(Looper.getMainLooper());
            hand.post(new Runnable()
            {
                public void run()
                {
                    // Channel 1 is what isAutorize and judgeAutorize produce for WXPLATID, and 2
                    // for QQPLATID; any other channel value registers nothing here, although Midas
                    // was already initialised.
                    if(channel == 1){
                        //登入视频SDK
                        AdSDK.setLoginData("1",wxAppId, openID, 1);
                        System.out.println("Tdata---handleAutorizeCallBack视频营销SDK 微信登录");
                        System.out.println("Tdata---handleAutorizeCallBack微信openID------>" + openID);

                        //③用户登录
                        UserInfo info=new UserInfo();
                        // getUniqueIdentifier is called before any field is set, so if it throws,
                        // a UserInfo with all default fields is still passed to TDataMaster below.
                        try {
                            String	NickName = CommonUtil.getUniqueIdentifier();    //设备唯一标识ID
                            String UserID = openID;   //登入的uid
                            System.out.println("Tdata--->UserID"+ UserID);
                            info.UserID = UserID;
                            info.NickName = NickName;
                            info.Region = "0";            //分区
                            // The WeChat branch uses AccountType 3, the QQ branch uses 2 and the
                            // guest login uses 0; Level -1 is sent in all three.
                            info.AccountType = 3;         //账户类型
                            info.Gender = 1;                 //性别
                            info.Age = 0;                    //年龄
                            info.Level = -1;
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // setUserInfo runs before reportLogin, so the login event is recorded
                        // against this user.
                        TDataMaster.getInstance().setUserInfo(info);
                        TDataMaster.getInstance().reportLogin(info);
                        System.out.println("Tdata----接口2：setUserInfo WX用于设置用户的信息。调用成功！" + info);
                        System.out.println("Tdata----接口3：reportLogin WX上报登录事件，并记录用户信息。调用成功！" + info);
                    }else if(channel == 2){

                        //登入视频SDK
                        AdSDK.setLoginData("0",qqAppId, openID, 0);
                        // Mirrors the WeChat branch, except that it passes "0", qqAppId and 0 to
                        // the ad SDK and uses AccountType 2.
                        System.out.println("Tdata--->handleAutorizeCallBack视频营销SDK QQ登录");
                        System.out.println("Tdata--->handleAutorizeCallBackQQopenID------>" + openID);
                        //③用户登录
                        UserInfo info=new UserInfo();
                        try {
                            String	NickName = CommonUtil.getUniqueIdentifier();    //设备唯一标识ID
                            String UserID = openID;   //登入的uid
                            System.out.println("Tdata--->UserID"+ UserID);
                            info.UserID = UserID;
                            info.NickName = NickName;
                            info.Region = "0";            //分区
                            info.AccountType = 2;         //账户类型
                            info.Gender = 1;                 //性别
                            info.Age = 0;                    //年龄
                            info.Level = -1;
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        TDataMaster.getInstance().setUserInfo(info);
                        TDataMaster.getInstance().reportLogin(info);
                        System.out.println("Tdata--->接口2：setUserInfo QQ用于设置用户的信息。调用成功！" + info);
                        System.out.println("Tdata--->接口3：reportLogin QQ上报登录事件，并记录用户信息。调用成功！" + info);
                    }

                }
            });
        }
        // The flag is cleared before forwarding, so each isAutorize request reaches AndroidAccount
        // once, whether success is 1 or 0. getLocalData refreshes openID and token before the
        // account layer sees the result.
        if(clickAutorize) {
            clickAutorize = false;
            getLocalData();
            AndroidAccount.doAuthCallback(success,channel);
        }
    }

    //用本地票据信息登录
    public static void LoginWithLocalInfo(){
        // ePlatform_None lets MSDK log in from its stored record; the 30-second countdown makes
        // judgeAutorize report the outcome if nothing else closes the dialog.
        startWaiting("自动登录中...");
        startCountDown(30);
        WGPlatform.WGLogin(EPlatform.ePlatform_None);
        // Clearing the flag here drops any pending wake-up, so a later autoLogin will not log into
        // the wake-up platform.
        MsdkCallback.wakeUp = false;
    }

    //根据拉起平台自动登录（有拉起平台回调自动登录拉起平台；没有回调的话获取最近登录平台）
    public static void autoLogin(){
        // When a wake-up is pending, login restarts the dialog and countdown; startWaiting
        // dismisses the first dialog and startCountDown cancels the first timer, so only the later
        // ones count.
        startWaiting("自动登录中...");
        startCountDown(30);
        System.out.println("MSDK----autoLogin自动登录");
        if(MsdkCallback.wakeUp){
            login(MsdkCallback.wakeUpPlatform);
            System.out.println("MSDK----autoLogin--" + MsdkCallback.wakeUpPlatform);
        }else{
            // MSDK 内部根据最近登录平台做登录
            WGPlatform.WGLogin(EPlatform.ePlatform_None);
            System.out.println("MSDK----autoLogin--" + EPlatform.ePlatform_None);
        }
        MsdkCallback.wakeUp = false;
    }

    //登录流程
    public static void login(EPlatform platform){
        // Cleared first so that a wake-up recorded earlier cannot redirect a later autoLogin after
        // this explicit login.
        MsdkCallback.wakeUp = false;
        startWaiting("登录中...");
        startCountDown(30);
        clickLogin = true;
        //处理切帐号后的登录问题
        if ((isSwitchAccount) && (wakeUpRet != null))
        {
            // The flag is cleared before trying, so a failed switch does not send the next login
            // down this path again. On failure the session is logged out and login is retried on
            // the wake-up platform; the platform argument is ignored on this path.
            isSwitchAccount = false;
            if (!WGPlatform.WGSwitchUser(true))
            {
                WGPlatform.WGLogout();
                System.out.println("MSDK----login登录失败");
                // wakeUpRet.platform is an int, so it is compared with the enum ordinal. A
                // platform that is neither WeChat nor QQ gets no login call, and the countdown's
                // judgeAutorize then reports the stored record.
                if (wakeUpRet.platform == EPlatform.ePlatform_Weixin.ordinal())
                {
                    WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
                    System.out.println("MSDK----login--" + EPlatform.ePlatform_Weixin);
                }
                else if (wakeUpRet.platform == EPlatform.ePlatform_QQ.ordinal())
                {
                    System.out.println("MSDK----login--" + EPlatform.ePlatform_QQ);
                    WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
                }
            }
            else
            {
                System.out.println("MSDK----login登录成功");
            }
            // Cleared on both the success and failure paths, so the next login takes the normal
            // branch.
            wakeUpRet = null;
        }else{
            //登录前先登出
            logOut();
            // The normal path always calls logOut first, so any existing session is ended before
            // the chosen platform logs in.
            System.out.println("MSDK----login  platform=" + platform);
            System.out.println("MSDK----login  platform=" + platform);
            //如果是微信登录，判断是否安装微信；没安装微信，使用扫码登录
            if(platform == EPlatform.ePlatform_Weixin){
                // WeChat without the app installed falls back to QR-code login; every other
                // platform goes straight to WGLogin.
                if (!WGPlatform.WGIsPlatformInstalled(platform))
                {
                    WGPlatform.WGQrCodeLogin(platform);
                }
                else
                {
                    WGPlatform.WGLogin(platform);
                }
            }else{
                WGPlatform.WGLogin(platform);
            }
        }
    }

    //注销/登出流程
    public static void logOut(){
        System.out.println("MSDK----logOut登出");
        // Only the dialog is dismissed; the countdown keeps running, so a pending timeout will
        // still call judgeAutorize.
        stopWaiting();
        WGPlatform.WGLogout();
    }

    //判断登录
    public static boolean isLogin(){
        System.out.println("MSDK----ISLOGIN");
        LoginRet lr = getLocalData();
        // A record with flag 0 or 2005 counts as logged in; every other flag returns false. The
        // same test is used in isAutorize, judgeAutorize and getPlayerId.
        return lr.flag == 0||lr.flag ==2005;
    }

    //判断/提示授权
    public static void isAutorize(){
        System.out.println("MSDK----isAutorize");
        // Set before anything else, so whichever handleAutorizeCallBack follows, now or from the
        // timeout, forwards its result to AndroidAccount.
        clickAutorize = true;
        LoginRet lr = getLocalData();
        if(lr.flag == 0||lr.flag ==2005){
            // Example: a stored record with flag 0 and platform WXPLATID gives
            // handleAutorizeCallBack(1, 1); a valid record from any other platform starts
            // autoLogin instead.
            int channel = 1;
            if(lr.platform == WeGame.WXPLATID){
                channel = 1;
            }else if(lr.platform == WeGame.QQPLATID){
                channel = 2;
            }else{//不是微信也不是Qq,兼容复杂登录
                autoLogin();
                MsdkCallback.wakeUp = false;
                return;
            }
            handleAutorizeCallBack(1,channel);
        }else{
            System.out.println("MSDK----isAutorize处理复杂登录问题");
            autoLogin();
        }
        MsdkCallback.wakeUp = false;
    }

    //判断授权
    public static void judgeAutorize(){
       // Never starts a login; it only reports the stored record. An invalid record, or a valid
       // one from an unknown platform, reports (0, 1).
       System.out.println("MSDK----judgeAutorize");
       LoginRet lr = getLocalData();
       if(lr.flag == 0||lr.flag ==2005){
            int  channel = 1;
            if(lr.platform == WeGame.WXPLATID){
                channel = 1;
            }else if(lr.platform == WeGame.QQPLATID){
                channel = 2;
            }else{//不是微信也不是Qq不处理自动登录
                handleAutorizeCallBack(0,channel);
                return;
            }
            handleAutorizeCallBack(1,channel);
       }else{
           handleAutorizeCallBack(0,1);
       }
   }


    //获得授权OpenID
    public static String getPlayerId(){
        LoginRet lr = getLocalData();
        System.out.println("MSDK----getPlayerId  falg=" + lr.flag + "  openid=" + lr.open_id);
        // Returns an empty string rather than null when there is no usable login.
        return (lr.flag == 0||lr.flag ==2005) ?  lr.open_id : "";
    }

    //微信朋友圈分享（图片数据未填充，当前不会发送）
    public static void shareSend(String content, String link){
        String title = "title";
        String messageExt = "message Ext";
        String mediaTagName = "MSG_INVITE";
        String desc = content;
        AssetManager assetManager = AppActivity.instance.getResources().getAssets();
        int imgSize = 0;
        byte[] imgData = null;
        try
        {
           BitmapFactory.decodeStream(assetManager.open("weixin_icon.png"));
        }
        catch (IOException e)
        {
           e.printStackTrace();
        }
        if(imgSize != 0){
            WGPlatform.WGSendToWeixinWithUrl(eWechatScene.WechatScene_Timeline,
                    title, desc, link,
                    mediaTagName,
                    imgData,imgData.length, messageExt
            );
        }
    }

    //关于授权操作加载
    public static void startWaiting(final String message){
        System.out.println("MSDK----startWaiting  start");
        // ProgressDialog has to be created on the UI thread, and callers here include the Timer
        // thread, so creation is posted to the main looper.
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run()
            {
                // A dialog still showing is dismissed before the new one is made, so repeated
                // calls leave a single visible dialog.
                if ((mAutoLoginWaitingDlg != null) && (mAutoLoginWaitingDlg.isShowing()))
                {
                    mAutoLoginWaitingDlg.dismiss();
                    mAutoLoginWaitingDlg = null;
                }
                System.out.println("MSDK----startWaiting will run");
                // Depends on mActivity, so this must not run before initTencent.
                mAutoLoginWaitingDlg = new ProgressDialog(mActivity);
                // Touches outside the dialog do not close it; the back key still follows
                // ProgressDialog's default cancelable setting.
                mAutoLoginWaitingDlg.setCanceledOnTouchOutside(false);
                mAutoLoginWaitingDlg.setMessage(message);
                mAutoLoginWaitingDlg.show();
            }
        });
    }

    //关于授权操作加载停止
    public static void stopWaiting(){
        System.out.println("MSDK----stopWaiting");
        Handler hand = new Handler(Looper.getMainLooper());
        hand.post(new Runnable()
        {
            public void run()
            {
                // Posted after any pending startWaiting runnable, so a stop called right after a
                // start dismisses the dialog that start created.
                if ((mAutoLoginWaitingDlg != null) && (mAutoLoginWaitingDlg.isShowing()))
                {
                    mAutoLoginWaitingDlg.dismiss();
                    mAutoLoginWaitingDlg = null;
                }
            }
        });
    }

    //开始计时
    public static void startCountDown(int time){
        System.out.println("MSDK----startCountDown  start");
        // Cancels any earlier timeout first, so only one countdown is ever pending.
        endCountDown();
        try{
            // The delay is in milliseconds, so time 30 schedules 30000 ms. On expiry the task runs
            // on the Timer thread, closes the dialog, drops its own reference and then reports the
            // stored login state through judgeAutorize.
            timer.schedule(countDownTask = new TimerTask(){
                public void run(){
                    System.out.println("MSDK---->startCountDown  end");
                    stopWaiting();
                    endCountDown();
                    judgeAutorize();
                }
            },time * 1000);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    //结束计时
    public static void endCountDown(){
        // Reads the field into a local before cancelling; purge then removes cancelled tasks from
        // the shared Timer's queue.
        TimerTask task = countDownTask;
        if (task != null) {
            task.cancel();
            countDownTask = null;
        }
        timer.purge();
    }

/***********************************************对应Activity生命周期初始化**************************************************************/
    public static void initTencent(Activity activity){
        // Must be the first call, since the dialog, tencentWakeUp and onDestroy all read
        // mActivity.
        mActivity = activity;

        //初始化TDM
        TDataMaster.getInstance().initialize(AppActivity.instance);
        System.out.println("TDataMaster-->初始化");

        //初始化MSDK
        MsdkBaseInfo baseInfo = new MsdkBaseInfo();
        // The credential fields are copied into MsdkBaseInfo here, so changing the static fields
        // later has no effect on the MSDK config.
        baseInfo.qqAppId = qqAppId;
        baseInfo.qqAppKey = qqAppKey;
        baseInfo.wxAppId = wxAppId;
        baseInfo.msdkKey = msdkKey;
        baseInfo.offerId = "YOUR_MIDAS_OFFER_ID";
        // MSDK is initialised and the observers registered before the launch intent is handled, so
        // results from tencentWakeUp reach MsdkCallback.
        WGPlatform.Initialized(mActivity,baseInfo);
        // The permission mask is passed to MSDK as given.
        WGPlatform.WGSetPermission(0xFFFFFF);
        WGPlatform.WGSetObserver(new MsdkCallback(mActivity));
        WGPlatform.WGSetADObserver(new MsdkADCallback());
        tencentWakeUp(mActivity.getIntent());

        /************************************* 视频营销SDK的调用（接口1） *************************************/
        AdSDK.init(AppActivity.instance, "1.4.0", "1", 2);
        System.out.println("初始化成功视频广告SDK");
        /************************************* 视频营销SDK的调用（接口1） *************************************/
    }

    //处理拉起（判断是否从大厅拉起）
    public static void tencentWakeUp(Intent intent) {
        // When MSDK reports a launch from the hall, the intent is not passed to handleCallback;
        // otherwise handleCallback processes it. The log lines print the Activity's intent, not
        // the parameter.
        if (WGPlatform.wakeUpFromHall(intent)) {
            Logger.d("MSDK LoginPlatform is Hall");
            Logger.d(mActivity.getIntent());
            System.out.println("MSDK----拉起平台为大厅");
        } else {
            Logger.d("MSDK LoginPlatform is not Hall");
            Logger.d(mActivity.getIntent());
            WGPlatform.handleCallback(intent);
            System.out.println("MSDK----拉起平台不是大厅");
        }
    }

    //处理拉起（判断是否从大厅拉起）
    public static void Titent(Intent intent) {
        // Same branching as tencentWakeUp, differing only in its log text.
        if (WGPlatform.wakeUpFromHall(intent)) {
            Logger.d("MSDK LoginPlatform is Hall");
            Logger.d(mActivity.getIntent());
            System.out.println("MSDK----->拉起平台为大厅");
        } else {
            Logger.d("MSDK LoginPlatform is not Hall");
            Logger.d(mActivity.getIntent());
            WGPlatform.handleCallback(intent);
            System.out.println("MSDK----->拉起平台不是大厅");
        }
    }

    //获取本地登录态
    public static LoginRet getLocalData(){
        System.out.println("MSDK----getLocalData");
        LoginRet lr = new LoginRet();
        // WGGetLoginRecord fills the empty LoginRet. Every caller, including isLogin and
        // getPlayerId, also overwrites the shared openID and token as a side effect.
        WGPlatform.WGGetLoginRecord(lr);
        openID = lr.open_id;
        token = lr.getAccessToken();
        System.out.println(" MSDK---->getLocalData openId=" + openID + " flag" + lr.flag);
        return lr;
    }

    //onResume
    public static void onResume(){
        // Lifecycle forwarding: MSDK first, then the ad SDK is told the game is resumed, then
        // TDataMaster.
        WGPlatform.onResume();

        /************************************* 视频营销SDK的调用（接口2） *************************************/
        //视频营销SDK切入游戏
        AdSDK.setResumed();
        System.out.println("MSDK---->onResume");
        /************************************* 视频营销SDK的调用（接口2） *************************************/

        TDataMaster.getInstance().onResume();
        System.out.println("TDataMaster---->Onresume");

    }

  /*onRestart*/
    public static void onRestart(){
        WGPlatform.onRestart();
        System.out.println("MSDK---->onRestart--------");
    }

    /************************************* 视频营销SDK的调用（接口3） *************************************/
    //onPause
    public static void onPause(){
        WGPlatform.onPause();
        //视频营销SDK切出游戏
        AdSDK.setPaused();
        System.out.println("MSDK----->onPause------------");

        TDataMaster.getInstance().onPause();
        System.out.println("TDataMaster--->onPause");
    }
    //onStop
    public static void onStop(){
        WGPlatform.onStop();
        System.out.println("MSDK------->onStop------------");
    }

    //onDestroy游戏生命期的销毁
    public static void onDestroy(){
        // Uses the Activity stored by initTencent, not the one being destroyed, before shutting
        // down the ad SDK.
        WGPlatform.onDestory(mActivity);

        /************************************* 视频营销SDK的调用（接口销毁） *************************************/
        AdSDK.uninit();
    }


    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Lets MSDK receive results from the platform login activities it started.
        WGPlatform.onActivityResult(requestCode,resultCode,data);
    }

/***********************************************测试接口**************************************************************/
    //查询VIP特权信息，结果经 nativeRequestXinyueCallback 回传
    public static void requestXinyue() {
        // Reads the record directly for its platform; isLogin below then reads it again through
        // getLocalData.
        LoginRet lr = new LoginRet();
        WGPlatform.WGGetLoginRecord(lr);
        openID = lr.open_id;
        token = lr.getAccessToken();
        System.out.println(" MSDK= getLocalData openId=" + openID + " flag" + lr.flag);

        if (isLogin()) {
            // The platform is copied into a final local so the background thread can branch on it.
            final int platform = lr.platform;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Seconds since the epoch, narrowed to int; the same value is used in the
                        // URL and the signature.
                        Long tsLong = System.currentTimeMillis() / 1000;
                        int timestamp = tsLong.intValue();

                        // WeChat and any unknown platform use load_vip/, and QQ uses query_vip/.
                        String servantName = "load_vip/";
                        if (platform == WeGame.WXPLATID) {
                            servantName = "load_vip/";
                        } else if (platform == WeGame.QQPLATID) {
                            servantName = "query_vip/";
                        }
                        // The MSDK profile server, reached through the setting cave.channel.server (this machine by default).
                        String pathUrl = System.getProperty("cave.channel.server", "http://127.0.0.1:8310") + "/profile/" + servantName + "?timestamp=" + timestamp + "&appid=" + qqAppId + "&sig="
                                + Util.string2MD5(qqAppKey + "" + timestamp).toString() + "&openid=" + openID
                                + "&vip=64&encode=1";


                        // The query always carries qqAppId and a sig of MD5(qqAppKey + timestamp),
                        // whatever the platform; for example, timestamp 1000 is signed as the MD5
                        // of the key followed by "1000".
                        System.out.println("pathUrl:  " + pathUrl);
                        URL url = new URL(pathUrl);
                        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                        // Only the connect timeout is set, to 15 seconds.
                        httpConn.setConnectTimeout(15000);
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setUseCaches(false);
                        httpConn.setRequestMethod("POST");

                        // WeChat bodies carry wxAppid, openid, vip 64 and login 1; QQ bodies carry
                        // appid, openid, vip 64 and the access token; any other platform sends an
                        // empty JSON object.
                        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                        if (platform == WeGame.WXPLATID) {
                            jsonMap.put("wxAppid", wxAppId);
                            jsonMap.put("openid", openID);
                            jsonMap.put("vip", 64);
                            jsonMap.put("login", 1);
                        } else if (platform == WeGame.QQPLATID) {
                            jsonMap.put("appid", qqAppId);
                            jsonMap.put("openid", openID);
                            jsonMap.put("vip", 64);
                            jsonMap.put("accessToken", token);
                        }


                        String equipmentJson = JSON.toJSONString(jsonMap);

                        String requestString = equipmentJson;
                        byte[] requestStringBytes = requestString.getBytes("UTF-8");

                        // The body is JSON text but is sent with a form-urlencoded content type
                        // and an explicit length.
                        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpConn.setRequestProperty("Content-length", "" + requestStringBytes.length);

                        OutputStream outputStream = httpConn.getOutputStream();
                        outputStream.write(requestStringBytes);
                        outputStream.close();

                        // Any status other than 200 reports (0, -1).
                        int responseCode = httpConn.getResponseCode();
                        if (HttpURLConnection.HTTP_OK == responseCode) {
                            StringBuffer sb = new StringBuffer();
                            String readLine;
                            BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "utf-8"));
                            while ((readLine = responseReader.readLine()) != null) {
                                sb.append(readLine).append("\n");
                            }
                            responseReader.close();
                            System.out.println("MSDK=  sb.toString():" + sb.toString());
                            JSONObject jsonMap1 = new JSONObject(sb.toString());

                            // A non-zero ret reports (0, -1). A missing ret or lists key throws,
                            // which the outer catch turns into (0, -1).
                            int ret = (Integer) jsonMap1.get("ret");
                            int isVIP;
                            int level;
                            if(ret != 0) {
                                nativeRequestXinyueCallback(0, -1);
                            } else {
                                JSONArray arr = null;
                                arr = (JSONArray)jsonMap1.get("lists");
                                // Scans lists for the first entry whose flag is 64 and reports
                                // that entry's isvip and level. Example: lists [{flag 1}, {flag
                                // 64, isvip 1, level 3}] gives callback(1, 3); with no flag-64
                                // entry it gives (0, -1).
                                for(int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = null;
                                    obj = (JSONObject)arr.get(i);
                                    int flag = (int) (Integer)obj.get("flag");
                                    if (flag == 64) {
                                        level = (Integer)obj.get("level");
                                        isVIP = (Integer)obj.get("isvip");
                                        System.out.println("MSDK=   level  " + level  + " isvip: " + isVIP);
                                        nativeRequestXinyueCallback(isVIP, level);
                                        // Returning here keeps the fallback call below from also
                                        // running, so each request produces exactly one callback.
                                        return;
                                    }
                                }
                                nativeRequestXinyueCallback(0, -1);
                            }
                        } else {
                            System.out.println("MSDK=  responseCode:" + responseCode);
                            nativeRequestXinyueCallback(0, -1);
                        }


                    } catch (Exception ex) {
                        // Any network, parsing or cast failure collapses to the same (0, -1)
                        // result as "not a VIP".
                        nativeRequestXinyueCallback(0, -1);
                        System.out.println("MSDK=  Exception:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Without a usable login, no request is made and (0, -1) is queued at once.
            nativeRequestXinyueCallback(0, -1);
        }
    }


    public static void JNI_requestXinyue() {
        Log.d("TencentMsdk", "request xinyue");
        requestXinyue();
    }

    /**
     * login only starts the login flow and returns, so wxWakeUp is read right away, before the
     * login outcome is known; when it is false, the game returns to the game scene.
     */
    public static void JNI_returnToWXAZ(){
        //调用tencentMsdk登录
        login(EPlatform.ePlatform_Weixin);
        //再次授权尝试
        if (MsdkCallback.wxWakeUp) {
            System.out.println("MSDK----22222222");
        }else{
            //提示登录失败信息,引导用户重新操作
            AndroidAccount.returnToGamescene();
            System.out.println("MSDK----11111");
        }
        System.out.println("MSDK---->JNI_returnToWXAZ返回微信的授权界面");
    }

    /**
     * Implemented in the native library; it is only called through nativeRequestXinyueCallback.
     */
    public static native void requestXinyueCallback(int isVIP, int level);

    public static void nativeRequestXinyueCallback(final int isVIP, final int level){
        // Native game code is called on the GL thread, so the result is queued there from
        // whichever thread produced it.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d("TencentMsdk", "request xinyue callback isVIP:" + isVIP + "level:" + level);
                requestXinyueCallback(isVIP, level);
            }
        });
    }
/***********************************************游戏截面加载**************************************************************/

    //显示暂停屏广告
    public static void JNI_showVideoSDK(){
        /************************************* 视频营销SDK的调用（接口3） *************************************/
        AdSDK.showPauseAdView();
        // Shows the ad SDK's pause-screen ad; it makes no TDataMaster call.
        System.out.println("MSDK---->腾讯视频SDK的暂停屏");
        /************************************* 视频营销SDK的调用（接口3） *************************************/
        //③用户登出
        System.out.println("TDataMaster--->登出");




    }
    public static void JNI_youkeShowVideoSDK(){
    //游客登入视频SDK
    AdSDK.setLoginData("2",wxAppId, "", 2);
    // Guest users are registered with the ad SDK as type "2", with wxAppId and an empty open id.
    System.out.println("MSDK---->视频SDK游客登录--------");
    }

    //游客登陆成功提示"登录成功"
    public static void JNI_YOUKELOGINSUCCEED(){
        // The toast is posted to the main looper with a 200 ms delay.
        Handler hand = new Handler(Looper.getMainLooper());
        hand.postDelayed(new Runnable() {
	             @Override
                    public void run() {
                        String toastStr = "登录成功";
                        if (toastStr != null) {
                            ToastUtil.showCenterToast(toastStr, AppActivity.instance);
                        }
                     }
                }, 200);
}
/***********************************************腾讯TDM上报接口**************************************************************/
    //注销登录
    public static void JNI_reportLogout(){
        // Reports logout to TDataMaster only; the MSDK session is left as it is.
        TDataMaster.getInstance().reportLogout();
        System.out.println("Tdata--->接口4：reportLogout 上报登出事件。调用成功");
    }
    //道具消耗
    public static void JNI_reportConsume(String itemID, int itemAmount, int itemRemain, String scene){
        // The arguments are passed through to TDataMaster unchanged; the item reporting methods
        // below follow the same pattern.
        TDataMaster.getInstance().reportConsume(itemID, itemAmount, itemRemain, scene);
        System.out.println("Tdata--->接口7：reportConsume 上报物品消耗事件。调用成功");
    }

    //系统奖励
    public static void JNI_reportReward(String itemID, int itemAmount, int itemSum, String scene){
        TDataMaster.getInstance().reportReward(itemID,itemAmount,itemSum,scene);
        System.out.println("Tdata--->接口8：reportReward 系统奖励 上报系统奖励事件。调用成功");
    }

    //账户升级
    public static void JNI_reportUpgrade(int level, String scene){
        TDataMaster.getInstance().reportUpgrade(level, scene);
        System.out.println("Tdata--->接口9：reportUpgrade 上报用户升级事件。调用成功");
    }

    //接任务或关卡开始
    public static void JNI_taskBegin(String taskID){
        TDataMaster.getInstance().taskBegin(taskID);
        System.out.println("Tdata--->接口10：taskBegin 任务开始 上报任务或关卡事件开始。调用成功");
    }

    //完成任务或关卡结束
    public static void JNI_taskEnd(String taskID, boolean result, String extendInfo){
        TDataMaster.getInstance().taskEnd(taskID,result, extendInfo);
        System.out.println("Tdata--->接口11：taskEnd 任务结束 上报任务或关卡事件结束。调用成功");
    }

    //游客登录
    public static void JNI_YOUKELOGIN() {
        //游客用户信息
        UserInfo info = new UserInfo();
        // Guests use the device identifier as both UserID and NickName, with AccountType 0. If the
        // identifier call throws, a default UserInfo is still set and reported.
        try {
            String	UserID = CommonUtil.getUniqueIdentifier();    //设备唯一标识ID
            System.out.println("Tdata--->UserID"+ UserID);
            info.UserID = UserID;
            info.NickName = CommonUtil.getUniqueIdentifier();
            info.Region = "0";            //分区
            info.AccountType = 0;
            info.Gender = 1;                 //性别
            info.Age = 0;                    //年龄
            info.Level = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //用户信息到TDM
        TDataMaster.getInstance().setUserInfo(info);
        TDataMaster.getInstance().reportLogin(info);
        System.out.println("Tdata--->接口2：游客setUserInfo 用于设置用户的信息。调用成功！"+ info);
        System.out.println("Tdata--->接口3：游客reportLogin 上报登录事件，并记录用户信息。调用成功！"+ info);

    }

    //道具购买
    //参数说明：
    //itemId  道具ID
    //itemAmount  道具购买数量
    //itemSum  道具总数量
    //sourceItem  道具的支付id（现金ID如org.cocos2dx.MyShop，游戏币ID如：gold）
    //sourceAmount  支付数量
    //sourceRemain  支付后帐户余额
    //scene  购买场景
    public static void JNI_reportBuy(String itemID, int itemAmount, int itemSum, String sourceItem, int sourceAmount, int sourceRemain, String scene){
        // Forwards all purchase fields unchanged, in the order listed above.
        TDataMaster.getInstance().reportBuy(itemID, itemAmount, itemSum, sourceItem, sourceAmount, sourceRemain,  scene);
        System.out.println("Tdata--->接口6：道具购买  上报用户应用内消费事件。调用成功");
    }
/********************************************************************************************************************/
    public static void JNI_startGame(){
        /**************** 腾讯视频SDK对接添加(接口5) ****************/
        //游戏开始时显示启动屏广告
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // Shows the start-screen ad from inside the event queued on the GL thread, not on
                // the main looper.
                AdSDK.showStartAdView();
                System.out.println("MSDK---->开始游戏时调用 腾讯视频SDK的启动屏");
            }
        });
        /**************** 腾讯视频SDK对接添加(接口5) ****************/
    }
}
