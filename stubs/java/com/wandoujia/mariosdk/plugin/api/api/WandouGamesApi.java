/*
 * Stand-in for the Wandoujia game plug-in SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user.
 */
package com.wandoujia.mariosdk.plugin.api.api;

import android.app.Activity;
import android.content.Context;

import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;

import standin.StandIn;

public class WandouGamesApi {

	public static void initPlugin(Context context, long appKey, String securityKey) {
	}

	public static class Builder {
		public Builder(Context context, long appKey, String securityKey) {
		}

		public WandouGamesApi create() {
			return new WandouGamesApi();
		}
	}

	public void setLogEnabled(boolean enabled) {
	}

	public void init(Activity activity) {
	}

	public void login(final OnLoginFinishedListener listener) {
		// Answers LOGIN at once with the fixed user and no sign-in screen, where the real plug-in
		// asks the player, who may cancel.
		StandIn.post(() -> listener.onLoginFinished(LoginFinishType.LOGIN, new UnverifiedPlayer(StandIn.USER_ID)));
	}

	public void logout(final OnLogoutFinishedListener listener) {
		StandIn.post(() -> listener.onLoginFinished(LogoutFinishType.LOGOUT));
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}
}
