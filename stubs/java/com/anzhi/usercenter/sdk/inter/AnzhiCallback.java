/*
 * Stand-in for the Anzhi user-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user, the exit page asks the player.
 */
package com.anzhi.usercenter.sdk.inter;

import com.anzhi.usercenter.sdk.item.CPInfo;

public interface AnzhiCallback {
	void onCallback(CPInfo info, String result);
}
