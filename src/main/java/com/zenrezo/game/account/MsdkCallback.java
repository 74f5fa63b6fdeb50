/*
 * Receives MSDK's login and wake-up notices and stores their state in TencentMsdk's static fields.
 * A login notice first stops the waiting UI and the countdown. It always reaches
 * handleAutorizeCallBack, but reaches AndroidAccount's login callback only for a login the player
 * started. A wake-up notice is kept, and when it names a different account from the stored login,
 * an account switch is queued on the GL thread.
 */
package com.zenrezo.game.account;

import android.app.Activity;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.tools.Logger;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * MSDK's observer (TencentMsdk.initTencent): a log-in result ends the waiting, keeps the openid and
 * goes to the authorisation callback, and to the game's log-in callback when the player asked for
 * it; a wake-up from WeChat or QQ is kept for autoLogin, and one for another account switches to it.
 */
public class MsdkCallback implements WGPlatformObserver {
    public static boolean wakeUp = false;
    public static EPlatform wakeUpPlatform = EPlatform.ePlatform_None;
    public static boolean wxWakeUp = false;
    private final Activity mActivity;

    public MsdkCallback(Activity activity) {
        mActivity = activity;
    }

    public void OnLoginNotify(LoginRet ret) {
        Logger.d("MsdkCallback OnLoginNotify flag=" + ret.flag + " platform=" + ret.platform);
        TencentMsdk.stopWaiting();
        TencentMsdk.endCountDown();
        // Flag 0 is the only success. The channel code is 2 for QQ and 1 for every other platform.
        int success = (ret.flag == 0) ? 1 : 0;
        int channel = (ret.platform == WeGame.QQPLATID) ? 2 : 1;
        if (success == 1) {
            TencentMsdk.openID = ret.open_id;
            TencentMsdk.token = ret.getAccessToken();
        }
        TencentMsdk.handleAutorizeCallBack(success, channel);
        // Cleared before the callback, so one player-started login produces exactly one game
        // callback.
        if (TencentMsdk.clickLogin) {
            TencentMsdk.clickLogin = false;
            AndroidAccount.doLoginCallback(success);
        }
    }

    public void OnWakeupNotify(WakeupRet ret) {
        Logger.d("MsdkCallback OnWakeupNotify platform=" + ret.platform);
        TencentMsdk.wakeUpRet = ret;
        wakeUp = true;
        // Any platform other than QQ is recorded as WeChat, while wxWakeUp is set only for
        // WXPLATID.
        wakeUpPlatform = (ret.platform == WeGame.QQPLATID) ? EPlatform.ePlatform_QQ : EPlatform.ePlatform_Weixin;
        wxWakeUp = (ret.platform == WeGame.WXPLATID);
        LoginRet local = TencentMsdk.getLocalData();
        // A switch needs a stored login with flag 0 or 2005 and a non-empty wake-up openid that
        // differs from the stored one.
        if ((local.flag == 0 || local.flag == 2005) && ret.open_id != null && ret.open_id.length() > 0
                && !ret.open_id.equals(local.open_id)) {
            // 拉起的账号与本地账号不同：切换账号
            TencentMsdk.isSwitchAccount = true;
            final int cpf = (ret.platform == WeGame.QQPLATID) ? 2 : 1;
            // The switch is queued onto the GL thread rather than run on this thread. cpf uses the
            // same 2-for-QQ, 1-otherwise mapping as login.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    AndroidAccount.tencentSwitchAcount(cpf);
                }
            });
        }
    }
}
