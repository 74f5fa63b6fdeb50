/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), outside code that can't be had here. It
 * plays the WeChat app: a sent request is recorded (WXApi.sent) and answered as WeChat answers, by
 * starting the app's <package>.wxapi.WXEntryActivity with the response.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String transaction;
}
