/*
 * Stand-in for the Qihoo 360 game-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in and switch answer with an access token that the open-API stand-in
 * (standin.AccountServer) knows; the quit page asks the player.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import standin.StandIn;

public class Matrix {

	public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
		invokeActivity(activity, intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
		int function = intent.getIntExtra("function_code", 0);
		if (function == 2050) {
			StandIn.askExit((Activity) context, () -> callback.onFinished("{\"which\":2,\"label\":\"exit\"}"),
					() -> callback.onFinished("{\"which\":0,\"label\":\"cancel\"}"));
		} else {
			final String token = StandIn.issueToken();
			StandIn.post(() -> callback.onFinished("{\"errno\":0,\"data\":{\"mode\":\"online\",\"access_token\":\"" + token + "\"}}"));
		}
	}
}
