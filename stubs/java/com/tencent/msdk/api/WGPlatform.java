/*
 * Stand-in for Tencent MSDK (sign-in service; not part of this project): only the members the game
 * calls. A log-in answers the observer with a user of the platform asked for and keeps it as the
 * login record; log-out clears it. The AD observer gets nothing: the stand-in shows no MSDK ads.
 */
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.consts.EPlatform;

import standin.StandIn;

public class WGPlatform {

	private static WGPlatformObserver sObserver;
	private static LoginRet sRecord;
	private static WakeupRet sWakeup;

	public static void Initialized(Activity activity, MsdkBaseInfo info) {
	}

	public static void WGSetPermission(int permission) {
	}

	public static void WGSetObserver(WGPlatformObserver observer) {
		sObserver = observer;
	}

	public static void WGSetADObserver(WGADObserver observer) {
	}

	public static boolean wakeUpFromHall(Intent intent) {
		return false;
	}

	/** An intent from WeChat or QQ (extras "platform", "openid") wakes the game up with that account. */
	public static void handleCallback(Intent intent) {
		if (intent == null || !intent.hasExtra("platform") || sObserver == null) {
			return;
		}
		final WakeupRet ret = new WakeupRet();
		ret.platform = intent.getIntExtra("platform", 0);
		ret.open_id = intent.getStringExtra("openid");
		sWakeup = ret;
		final WGPlatformObserver observer = sObserver;
		StandIn.post(() -> observer.OnWakeupNotify(ret));
	}

	public static void WGLogin(EPlatform platform) {
		LoginRet ret = new LoginRet();
		if (platform == EPlatform.ePlatform_None) {
			WGGetLoginRecord(ret);
			notifyLogin(ret);
		} else {
			logIn(platform == EPlatform.ePlatform_QQ ? WeGame.QQPLATID : WeGame.WXPLATID, StandIn.USER_ID);
		}
	}

	private static void logIn(int platform, String openId) {
		LoginRet ret = new LoginRet();
		ret.flag = 0;
		ret.platform = platform;
		ret.open_id = openId;
		ret.accessToken = StandIn.issueToken();
		sRecord = ret;
		notifyLogin(ret);
	}

	private static void notifyLogin(final LoginRet ret) {
		final WGPlatformObserver observer = sObserver;
		StandIn.post(() -> observer.OnLoginNotify(ret));
	}

	public static void WGQrCodeLogin(EPlatform platform) {
		WGLogin(platform);
	}

	public static void WGLogout() {
		sRecord = null;
	}

	/** Logs in the account that woke the game up, if one did. */
	public static boolean WGSwitchUser(boolean switchToLaunchUser) {
		WakeupRet w = sWakeup;
		if (!switchToLaunchUser || w == null) {
			return false;
		}
		sWakeup = null;
		logIn(w.platform, w.open_id);
		return true;
	}

	public static boolean WGIsPlatformInstalled(EPlatform platform) {
		return false;
	}

	/** Fills ret from the login record; without one its flag says so (1001). */
	public static void WGGetLoginRecord(LoginRet ret) {
		LoginRet r = sRecord;
		ret.flag = r == null ? 1001 : r.flag;
		ret.platform = r == null ? 0 : r.platform;
		ret.open_id = r == null ? "" : r.open_id;
		ret.accessToken = r == null ? "" : r.accessToken;
	}

	public static void WGSendToWeixinWithUrl(eWechatScene scene, String title, String desc, String url, String tag, byte[] img, int imgLen, String ext) {
	}

	public static void WGCloseAD(int scene) {
	}

	public static void onResume() {
	}

	public static void onRestart() {
	}

	public static void onPause() {
	}

	public static void onStop() {
	}

	public static void onDestory(Activity activity) {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
