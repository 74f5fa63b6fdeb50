/*
 * Stand-in for the GuaiMao game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Log-in answers with a user, a purchase answers unpaid (failed) unless
 * a test set standin.StandIn.paid.
 */
package com.game.sdk.bean;

public class Purchase {
	private int coins;
	private String roleid, serverid, developerInfo;

	public void setCoins(int v) { coins = v; }
	public void setRoleid(String v) { roleid = v; }
	public void setServerid(String v) { serverid = v; }
	public void setDeveloperInfo(String v) { developerInfo = v; }
}
