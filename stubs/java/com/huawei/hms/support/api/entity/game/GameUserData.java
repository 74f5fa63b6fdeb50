/*
 * Stand-in for the Huawei HMS agent game SDK (sign-in service; not part of this project): only the
 * members the game calls. Connect succeeds, log-in answers with an authorised user, and the
 * log-in signature check (a Huawei server call) accepts it.
 */
package com.huawei.hms.support.api.entity.game;

public class GameUserData {
	private final String playerId;
	private final int isAuth;

	public GameUserData(String playerId, int isAuth) {
		this.playerId = playerId;
		this.isAuth = isAuth;
	}

	public String getPlayerId() {
		return playerId;
	}

	public int getIsAuth() {
		return isAuth;
	}
}
