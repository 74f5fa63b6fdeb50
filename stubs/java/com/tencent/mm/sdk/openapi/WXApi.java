/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), outside code that can't be had here. It
 * plays the WeChat app: a sent request is recorded (WXApi.sent) and answered as WeChat answers, by
 * starting the app's <package>.wxapi.WXEntryActivity with the response.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stand-in's API object; WeChat here is a version that can post to the timeline. */
public class WXApi implements IWXAPI {

	/** Every request that reached the stand-in's WeChat, in order. */
	public static final List<BaseReq> sent = new CopyOnWriteArrayList<BaseReq>();

	static final int WECHAT_API_LEVEL = 0x21020001;
	private static final String EXTRA_ERR_CODE = "wxapi_resp_errcode";
	private static final String EXTRA_TRANSACTION = "wxapi_resp_transaction";

	private final Context context;
	private final String appId;
	private boolean registered;

	WXApi(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String id) {
		registered = id != null && id.equals(appId);
		return registered;
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public int getWXAppSupportAPI() {
		return WECHAT_API_LEVEL;
	}

	/** WeChat takes a registered app's message with its content and answers that it was shared. */
	@Override
	public boolean sendReq(BaseReq req) {
		if (!registered || !(req instanceof SendMessageToWX.Req) || ((SendMessageToWX.Req) req).message == null) {
			return false;
		}
		sent.add(req);
		Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
				.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK).putExtra(EXTRA_TRANSACTION, req.transaction)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(answer);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResp(resp);
		return true;
	}
}
