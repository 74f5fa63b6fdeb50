/*
 * Stand-in for the Muzhiwan game SDK (sign-in service; not part of this project): only the members
 * the game calls. Log-in answers code 1 with an access token that the user-API stand-in
 * (standin.AccountServer) knows.
 */
package com.muzhiwan.sdk.core.callback;

public interface MzwInitCallback {
	void onResult(int code, String msg);
}
