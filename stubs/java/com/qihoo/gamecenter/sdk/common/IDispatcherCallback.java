/*
 * Stand-in for the Qihoo 360 game-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in and switch answer with an access token that the open-API stand-in
 * (standin.AccountServer) knows; the quit page asks the player.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
