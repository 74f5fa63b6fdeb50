/*
 * Stand-in for the Anzhi user-centre SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user, the exit page asks the player.
 */
package com.anzhi.usercenter.sdk.item;

public class CPInfo {
	public String appKey, secret, channel, gameName;
	public int gameType;
	public boolean rank, bindAccount;

	public void setAppKey(String v) { appKey = v; }
	public void setSecret(String v) { secret = v; }
	public void setChannel(String v) { channel = v; }
	public void setGameName(String v) { gameName = v; }
	public void setGameType(int v) { gameType = v; }
	public void setRank(boolean v) { rank = v; }
	public void setBindAccount(boolean v) { bindAccount = v; }
}
