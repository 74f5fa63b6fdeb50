/*
 * Stand-in for the GuoPan (flamingo) game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Init succeeds, log-in answers with a user, the exit
 * page asks the player, a payment answers unpaid (the player leaves the pay page) unless a test set
 * standin.StandIn.paid.
 */
package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Intent;

import standin.StandIn;

public class IGPApi {

	private Activity mActivity;
	private String mUin;

	public void initSdk(Activity activity, String appId, String appKey, final IGPSDKInitObsv obsv) {
		mActivity = activity;
		StandIn.post(() -> obsv.onInitFinish(new GPSDKInitResult(0)));
	}

	public void login(Activity activity, final IGPUserObsv obsv) {
		StandIn.post(() -> {
			mUin = StandIn.USER_ID;
			obsv.onFinish(new GPUserResult(0));
		});
	}

	public String getLoginUin() {
		return mUin;
	}

	public void uploadPlayerInfo(GPSDKPlayerInfo info, final IGPUploadPlayerInfoObsv obsv) {
		StandIn.post(() -> obsv.onUploadFinish(new GPUploadPlayerInfoResult(0)));
	}

	public void exit(final IGPExitObsv obsv) {
		StandIn.askExit(mActivity, () -> obsv.onExitFinish(new GPExitResult(1)), () -> obsv.onExitFinish(new GPExitResult(7)));
	}

	public void buy(GPSDKGamePayment payment, final IGPPayObsv obsv) {
		StandIn.post(() -> obsv.onPayFinish(new GPPayResult(StandIn.paid ? 0 : 4)));
	}

	public void onStart(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onNewIntent(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
