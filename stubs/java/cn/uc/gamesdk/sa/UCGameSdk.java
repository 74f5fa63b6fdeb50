/*
 * Stand-in for the UC single-game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Init succeeds, the exit page asks the player (code 10 exits), a
 * payment answers unpaid (order status 01) unless a test set standin.StandIn.paid.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import standin.StandIn;

public class UCGameSdk {

	private static final UCGameSdk INSTANCE = new UCGameSdk();
	private UCCallbackListener<String> mInitListener;

	public static UCGameSdk defaultSdk() {
		return INSTANCE;
	}

	/** type 0: the SDK's init result (UCCallbackListener); type 1: init and pay results (SDKCallbackListener). */
	@SuppressWarnings("unchecked")
	public void setCallback(int type, Object listener) {
		if (type == 0) {
			mInitListener = (UCCallbackListener<String>) listener;
		} else {
			SDKCore.listener = (SDKCallbackListener) listener;
		}
	}

	public void init(Activity activity, Bundle data) {
		StandIn.post(() -> {
			if (mInitListener != null) {
				mInitListener.callback(0, "init ok");
			}
			if (SDKCore.listener != null) {
				SDKCore.listener.onSuccessful(0, new Response(100, ""));
			}
		});
	}

	public void exit(Activity activity, final UCCallbackListener<String> listener) {
		StandIn.askExit(activity, () -> listener.callback(10, "exit"), () -> listener.callback(11, "continue"));
	}

	public void lifeCycle(Activity activity, ActivityLifeCycle state) {
	}
}
