/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), outside code that can't be had here. It
 * plays the WeChat app: a sent request is recorded (WXApi.sent) and answered as WeChat answers, by
 * starting the app's <package>.wxapi.WXEntryActivity with the response.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
