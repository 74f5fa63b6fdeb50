/*
 * Stand-in for Tencent MSDK (sign-in service; not part of this project): only the members the game
 * calls. A log-in answers the observer with a user of the platform asked for and keeps it as the
 * login record; log-out clears it.
 */
package com.tencent.msdk.api;

public class LoginRet {
	public int flag = -1;
	public int platform;
	public String open_id = "";
	String accessToken = "";

	public String getAccessToken() {
		return accessToken;
	}
}
