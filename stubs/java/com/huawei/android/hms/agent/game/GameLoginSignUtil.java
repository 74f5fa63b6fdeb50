/*
 * Stand-in for the Huawei HMS agent game SDK (sign-in service; not part of this project): only the
 * members the game calls. Connect succeeds, log-in answers with an authorised user, and the
 * log-in signature check (a Huawei server call) accepts it.
 */
package com.huawei.android.hms.agent.game;

import com.huawei.android.hms.agent.game.handler.ICheckLoginSignHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;

import standin.StandIn;

public class GameLoginSignUtil {

	public static void checkLoginSign(String appId, String cpId, String privateKey, String publicKey, GameUserData data,
			final ICheckLoginSignHandler handler) {
		final String ts = String.valueOf(System.currentTimeMillis());
		StandIn.post(() -> handler.onCheckResult(ts, "", data.getIsAuth() == 1));
	}
}
