/*
 * Initializes the Xiaomi game-center SDK through MiCommplatform.Init with a fixed app id and key;
 * userId is a shared static that starts as "0" and other code may overwrite.
 */
package com.zenrezo.game.account;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class XiaoMiSDKUtil {
    public static String userId = "0";
	private static final String TAG = "XiaoMiSDKUtil";

    public static void initSdk(Context context){

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_XIAOMI_APP_ID");
        appInfo.setAppKey("YOUR_XIAOMI_APP_KEY");
        MiCommplatform.Init(context, appInfo);

    }
}
