/*
 * Stand-in for the Huawei HMS agent game SDK (sign-in service; not part of this project): only the
 * members the game calls. Connect succeeds, log-in answers with an authorised user, and the
 * log-in signature check (a Huawei server call) accepts it.
 */
package com.huawei.android.hms.agent.game.handler;

public interface ICheckLoginSignHandler {
	void onCheckResult(String ts, String sign, boolean success);
}
