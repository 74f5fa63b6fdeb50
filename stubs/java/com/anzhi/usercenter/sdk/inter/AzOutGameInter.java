/*
 * Stand-in for the Anzhi user-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user, the exit page asks the player.
 */
package com.anzhi.usercenter.sdk.inter;

public interface AzOutGameInter {
	void azOutGameInter();
}
