/*
 * Shares a web link through the WeChat SDK. initShare creates and registers the static api, which
 * judgeWxInstall and the share path both read, so it must run first or no request is sent. doShare
 * builds the message on the main thread with the weixin_icon.png asset as its thumbnail. It picks
 * the timeline scene when the app's supported API reaches TIMELINE_SUPPORTED_VERSION and a chat
 * session otherwise.
 */
package com.zenrezo.game.share;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zenrezo.game.util.Util;
import com.avos.avoscloud.LogUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.cpp.AppActivity;

public class WXShare {
	// share type
	public static final int SHARE_TYPE_WX = 1;
	public static final int SHARE_TYPE_FACEBOOK = 2;
	/**
	 * api stays null until initShare runs, and every use checks it for null.
	 */
	public static IWXAPI api = null;
	/**
	 * This value is compared with getWXAppSupportAPI to choose the scene.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	public static void initShare(Activity activity, String appID) {
		initWX(activity, appID);
	}

	public static void doShare(String shareContent, String link) {
		sendWXMessage(shareContent, link);
	}

	/**
	 * Returns 1 only when api is initialised and the app is installed, else 0.
	 */
	public static int judgeWxInstall() {
		if (api != null && api.isWXAppInstalled())
			return 1;
		return 0;
	}

	private static void initWX(Activity activity, String appID) {
		api = WXAPIFactory.createWXAPI(activity, appID, true);
		api.registerApp(appID);
	}

	private static void sendWXMessage(String shareTitle, String link) {
		final String text = shareTitle;
		final String mlink = link;
		// Posting to the main looper means doShare returns before the message is built or sent.
		Handler handle = new Handler(Looper.getMainLooper());
		handle.post(new Runnable() {
			@Override
			public void run() {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = mlink;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = text;
				// The runnable reads AppActivity.instance, so the activity must still exist when
				// it runs.
				AssetManager am = AppActivity.instance.getResources()
						.getAssets();
				try {
					// A missing icon only prints the stack trace, and the message is still sent
					// without thumbData.
					InputStream in = am.open("weixin_icon.png");
					Bitmap thmb = BitmapFactory.decodeStream(in);
					msg.thumbData = Util.bmpToByteArray(thmb, true);
				} catch (IOException e) {
					e.printStackTrace();
				}

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction tag is "webpage" followed by the current millisecond count, e.g.
				// "webpage" and 1234 give "webpage1234".
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// With api null this falls to the session scene, but the send below is then
				// skipped anyway.
				if (api != null && api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				} else {
					req.scene = SendMessageToWX.Req.WXSceneSession;
				}

				if (api != null) {
					// The boolean result is only logged, with no retry and no callback to the
					// game.
					boolean sendFlag = api.sendReq(req);
					if (sendFlag) {
						LogUtil.log.e("sendRes flag true");
					} else {
						LogUtil.log.e("sendRes flag false");
					}
				}
			}
		});

	}

	private static String buildTransaction(final String type) {
		// A null type gives the bare timestamp.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
