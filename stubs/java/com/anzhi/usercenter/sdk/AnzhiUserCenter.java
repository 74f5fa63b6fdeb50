/*
 * Stand-in for the Anzhi user-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user, the exit page asks the player.
 */
package com.anzhi.usercenter.sdk;

import android.app.Activity;

import com.anzhi.usercenter.sdk.inter.AnzhiCallback;
import com.anzhi.usercenter.sdk.inter.AzOutGameInter;
import com.anzhi.usercenter.sdk.inter.InitSDKCallback;
import com.anzhi.usercenter.sdk.inter.KeybackCall;
import com.anzhi.usercenter.sdk.inter.UploadScoreCallback;
import com.anzhi.usercenter.sdk.item.CPInfo;
import com.anzhi.usercenter.sdk.item.UserGameInfo;

import standin.StandIn;

public class AnzhiUserCenter {

	private static final AnzhiUserCenter INSTANCE = new AnzhiUserCenter();
	private Activity mActivity;
	private CPInfo mInfo;
	private AzOutGameInter mOutGame;
	private AnzhiCallback mCallback;

	public static AnzhiUserCenter getInstance() {
		return INSTANCE;
	}

	public void azinitSDK(Activity activity, CPInfo info, final InitSDKCallback init, AzOutGameInter outGame) {
		mActivity = activity;
		mInfo = info;
		mOutGame = outGame;
		StandIn.post(init::initSdkCallcack);
	}

	public void setKeybackCall(KeybackCall call) {
	}

	public void setCallback(AnzhiCallback callback) {
		mCallback = callback;
	}

	public void setUploadScoreCallback(UploadScoreCallback callback) {
	}

	public void setActivityOrientation(int orientation) {
	}

	public void showFloaticon() {
	}

	public void login(Activity activity, boolean showFloat) {
		StandIn.post(() -> mCallback.onCallback(mInfo, "{\"callback_key\":\"key_login\",\"code\":200,\"code_desc\":\"ok\",\"login_name\":\"player\",\"uid\":\"" + StandIn.USER_ID + "\"}"));
	}

	public void azoutGame() {
		StandIn.askExit(mActivity, mOutGame::azOutGameInter, null);
	}

	public void submitGameInfo(Activity activity, UserGameInfo info) {
	}
}
