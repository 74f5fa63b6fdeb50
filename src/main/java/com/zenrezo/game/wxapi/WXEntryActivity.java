/*
 * The activity WeChat opens to report a share result. It passes each intent to WXShare.api,
 * reports the reply through ShareUtil and finishes itself once the request or reply is handled.
 */
package com.zenrezo.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.zenrezo.game.share.WXShare;
import com.zenrezo.game.util.ShareUtil;

/**
 * Where WeChat answers a share (it starts <package>.wxapi.WXEntryActivity): the result goes to the
 * game through ShareUtil.doSharedSuccess / doSharedFailed.
 */
public class WXEntryActivity extends Activity implements com.tencent.mm.sdk.openapi.IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// Finishes at once when the API is not set up or does not handle the intent.
		if (WXShare.api == null || !WXShare.api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every code other than ERR_OK, a cancel included, counts as a failed share.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			ShareUtil.doSharedSuccess(ShareUtil.SHARE_TYPE_WX);
		} else {
			ShareUtil.doSharedFailed();
		}
		finish();
	}
}
