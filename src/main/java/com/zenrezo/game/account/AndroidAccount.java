/*
 * Bridges native game code and the account SDKs: the native methods call back into the game, and
 * the static JNI_ methods pick a login, sign-out, account-switch or authorization path from
 * CaveConfig's build target and channel. The do*Callback methods take SDK results and re-post them
 * with queueEvent, so the matching native callback runs on the GL thread instead of the caller's
 * thread. doExitGame shuts down the activity and then the whole process.
 */
package com.zenrezo.game.account;

import android.app.Activity;

import com.tencent.msdk.consts.EPlatform;
import com.zenrezo.game.util.CommonUtil;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AndroidAccount {

    public static native void qikSwitchAcount();   /*切换账号之后需要回调到游戏*/
    public static native void yueyouSwitchAcount();
    public static native void tencentSwitchAcount(final int cpf);
    public static native void authCallback(int ret, int state);
    public static native void switchAccountCallback(int ret);
    public static native void loginCallback(int ret);
    public static native int getCurrentTencentChannel();
    public static native void showNgasdkUI();
    public static native void returnToMainscene();
    public static native void returnToGamescene();
    public static native int getCurrentHeroLevel();

	public static String JNI_checkAccountLogin() {
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL || CaveConfig.CAVE_TARGET != CaveConfig.CaveTarget.CN
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TAPTAP
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_4399
                || CaveConfig.CAVE_CHANNEL != CaveConfig.CaveChannel.CHANNEL_TENCENTCARNIVAL) {
        }
        return "1";
	}

	public static void JNI_isAuthorized() {
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL || CaveConfig.CAVE_TARGET != CaveConfig.CaveTarget.CN
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_QIANBAO
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT
                || CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_BAIDU
                || CaveConfig.CAVE_CHANNEL != CaveConfig.CaveChannel.CHANNEL_TENCENTCARNIVAL) {
        }
        // the stores that authorise the player answer through doAuthCallback
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN) {
            // Only CN builds on the Tencent or Baidu channel make a call here; every other
            // configuration returns without contacting any SDK.
            if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_TENCENT) {
                TencentMsdk.isAutorize();
            } else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_BAIDU) {
                BaiduSDKUtil.initLogin();
            }
        }
	}

	/**
	 * Returns "0" for every target except CN, where the id comes from PritatixSDKUtil.
	 */
	public static String JNI_getPlayerID() {
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
            return "0";
        } else if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN) {
            // A CN build takes the id from PritatixSDKUtil for every channel, including the
            // channels that log in through their own helper.
            return PritatixSDKUtil.getPlayerID();
        }
        return "0";
	}

	/**
	 * Only the CN target starts a login; code goes to the store channel's login (Tencent: 2 is QQ, else WeChat).
	 */
	public static void JNI_doConnect(int code) {
        // GLOBAL and every other non-CN target start no login at all.
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
        } else if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN) {
            // a store build logs in through its channel's SDK; the others through Pritatix
            switch (CaveConfig.CAVE_CHANNEL) {
            // For example, code 2 selects ePlatform_QQ, while 0, 1 or any other value selects
            // ePlatform_Weixin.
            case CHANNEL_TENCENT: TencentMsdk.login(code == 2 ? EPlatform.ePlatform_QQ : EPlatform.ePlatform_Weixin); break;
            // The other listed channels get code unchanged, so its meaning is up to each helper.
            case CHANNEL_360: Channel360SDKUtil.login(code); break;
            case CHANNEL_BAIDU: BaiduSDKUtil.login(code); break;
            case CHANNEL_DANGYUE: DangYueSDKUtil.login(code); break;
            case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.login(code); break;
            case CHANNEL_HUAWEI: HuaWeiSDKUtil.login(code); break;
            case CHANNEL_WANDOUJIA: WanDouJiaSDKUtil.login(code); break;
            case CHANNEL_LIANXIANG: LianXiangSDKUtil.login(code); break;
            case CHANNEL_ANZHI: AnZhiSDKUtil.login(code); break;
            case CHANNEL_DOUYU: DouYuSDKUtil.login(code); break;
            case CHANNEL_GUOPAN: GuoPanSDKutil.login(code); break;
            case CHANNEL_YUEYOU: YueYouSDKUtil.login(code); break;
            case CHANNEL_GUAIMAO: GuaiMaoSDKUtil.login(code); break;
            case CHANNEL_DIANXIN: DianXinSDKUtil.login(code); break;
            // Channels not listed, such as QIANBAO and TAPTAP, fall to PritatixSDKUtil.login,
            // which is not passed code.
            default: PritatixSDKUtil.login(); break;
            }
        }
	}
	public static void JNI_doSignOut() {
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.GLOBAL) {
        } else if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN) {
            // Only four channels have their own logout; every other CN channel signs out through
            // PritatixSDKUtil.logout, even one that logged in through its own helper.
            switch (CaveConfig.CAVE_CHANNEL) {
            case CHANNEL_TENCENT: TencentMsdk.logOut(); break;
            case CHANNEL_DANGYUE: DangYueSDKUtil.logout(); break;
            case CHANNEL_MUZHIWAN: MUZHIWANSDKUtil.doSdkLogout(); break;
            case CHANNEL_WANDOUJIA: WanDouJiaSDKUtil.logOut(); break;
            default: PritatixSDKUtil.logout(); break;
            }
        }
		
	}
	public static void JNI_doSwitchAccount() {
        // Only CN builds on the 360 or Baidu channel switch accounts; for every other
        // configuration the call has no effect.
        if (CaveConfig.CAVE_TARGET == CaveConfig.CaveTarget.CN) {
            if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_360) {
                Channel360SDKUtil.switchAccount();
            } else if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_BAIDU) {
                BaiduSDKUtil.switchAccount();
            }
        }
	}
	/** 成人验证结果 */
	public static void doAdultConfirmationCallback(int code) {
	}

	/**
	 * Whatever thread calls this, queueEvent defers authCallback to the GL thread. ret and state
	 * are final so the anonymous Runnable can capture them.
	 */
	public static void doAuthCallback(final int ret, final int state) {

		// The GL surface view must already exist when an SDK result arrives, because the hand-off
		// goes through its instance.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    authCallback(ret,state);
                }
            });
	}

	/**
	 * This is the same GL-thread hand-off as doAuthCallback, applied to loginCallback.
	 */
	public static void doLoginCallback(final int ret) {

		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    loginCallback(ret);
                }
            });
	}

	/**
	 * type reaches the native switchAccountCallback as its ret argument.
	 */
	public static void doSwitchAccountCallback(final int type) {

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    switchAccountCallback(type);
                }
            });
	}
	
	/**
	 * context must be an AppActivity, or the cast throws ClassCastException before anything is
	 * shut down.
	 */
	public static void doExitGame(Activity context){

        ((AppActivity)context).finish();

        CommonUtil.exitGame();

        // killProcess ends this process and does not return, so finish and CommonUtil.exitGame
        // must come before it or they would never run.
        android.os.Process.killProcess(android.os.Process.myPid());

    }
}
