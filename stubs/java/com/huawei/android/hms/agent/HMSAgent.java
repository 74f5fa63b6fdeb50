/*
 * Stand-in for the Huawei HMS agent game SDK (sign-in service; not part of this project): only the
 * members the game calls. Connect succeeds, log-in answers with an authorised user, and the
 * log-in signature check (a Huawei server call) accepts it.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.game.handler.SaveInfoHandler;
import com.huawei.hms.support.api.entity.game.GamePlayerInfo;
import com.huawei.hms.support.api.entity.game.GameUserData;

import standin.StandIn;

public class HMSAgent {

	public static void connect(Activity activity, final ConnectHandler handler) {
		StandIn.post(() -> handler.onConnect(0));
	}

	public static void checkUpdate(Activity activity) {
	}

	public static class Game {

		public static void showFloatWindow(Activity activity) {
		}

		public static void hideFloatWindow(Activity activity) {
		}

		public static void login(final LoginHandler handler, int forceLogin) {
			StandIn.post(() -> handler.onResult(0, new GameUserData(StandIn.USER_ID, 1)));
		}

		public static void savePlayerInfo(GamePlayerInfo info, final SaveInfoHandler handler) {
			StandIn.post(() -> handler.onResult(0));
		}
	}
}
