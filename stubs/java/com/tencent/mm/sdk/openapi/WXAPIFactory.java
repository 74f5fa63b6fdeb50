/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), outside code that can't be had here. It
 * plays the WeChat app: a sent request is recorded (WXApi.sent) and answered as WeChat answers, by
 * starting the app's <package>.wxapi.WXEntryActivity with the response.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}
}
