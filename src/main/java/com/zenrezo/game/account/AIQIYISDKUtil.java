/*
 * Wraps a single-player game SDK platform: initSdk registers the game with the platform, and
 * clickExit runs the platform's exit flow, passing a confirmed exit on to
 * AndroidAccount.doExitGame.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Context;

import com.avos.avoscloud.LogUtil;
import com.iqiyigame.single.sdk.GameSingleSDKPlatform;
import com.iqiyigame.single.sdk.SDKExitCallback;
import com.iqiyigame.single.sdk.SDKInitListener;

public class AIQIYISDKUtil {
    private static final String TAG = "AIQIYISDKUtil";

    public static String gameId = "4402";

    public static void initSdk(Context context) {
        GameSingleSDKPlatform singleSDK = GameSingleSDKPlatform.getInstance();
        // The cast requires an Activity; any other Context throws ClassCastException here before
        // the SDK is called.
        final Activity context1 = (Activity)context;
        singleSDK.initSDK(context1, gameId, new SDKInitListener() {
            @Override
            public void onSuccess() {
                LogUtil.log.d(TAG, "init success"); // 初始化成功
            }

            @Override
            public void onFail(String errorCodeString) {
                // A failure is only logged; the error code is dropped and nothing retries the
                // init.
                LogUtil.log.d(TAG, "init fail"); // 初始化失败
            }
        });
    }

    /**
     * 单机游戏退出
     */
    public static void clickExit(Activity context) {
        GameSingleSDKPlatform singleSDK = GameSingleSDKPlatform.getInstance();
        final Activity context1 = context;
        singleSDK.exitGame(context, new SDKExitCallback() {

            // 成功退出
            @Override
            public void onSuccess() {
                // Runs only when the user confirms the exit; cancelling reaches the empty onFail
                // and the game keeps running.
                AndroidAccount.doExitGame(context1);
            }

            // 取消退出
            @Override
            public void onFail() {
            }
        });
    }

}
