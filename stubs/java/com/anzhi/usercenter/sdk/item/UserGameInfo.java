/*
 * Stand-in for the Anzhi user-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user, the exit page asks the player.
 */
package com.anzhi.usercenter.sdk.item;

public class UserGameInfo {
	private String appName, gameArea, gameLevel, nickName, uid, userRole, memo;

	public void setAppName(String v) { appName = v; }
	public String getGameArea() { return gameArea; }
	public void setGameArea(String v) { gameArea = v; }
	public String getGameLevel() { return gameLevel; }
	public void setGameLevel(String v) { gameLevel = v; }
	public String getNickName() { return nickName; }
	public void setNickName(String v) { nickName = v; }
	public String getUid() { return uid; }
	public void setUid(String v) { uid = v; }
	public String getUserRole() { return userRole; }
	public void setUserRole(String v) { userRole = v; }
	public String getMemo() { return memo; }
	public void setMemo(String v) { memo = v; }
}
