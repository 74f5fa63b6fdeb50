/*
 * Stand-in for the DouYu game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Its log-in and pay pages are DouyuActivity, which answers the game
 * through onActivityResult: log-in with a user session, a payment unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.android.douyu.gamesdk.act.bean;

public class OrderInformation {
	private String payMoney, roleName, zoneId, uid, gameGold, roleLevel, paySubject, payBody, customInfo;

	public String getPayMoney() { return payMoney; }
	public void setPayMoney(String v) { payMoney = v; }
	public void setRoleName(String v) { roleName = v; }
	public void setZoneId(String v) { zoneId = v; }
	public void setUid(String v) { uid = v; }
	public void setGameGold(String v) { gameGold = v; }
	public void setRoleLevel(String v) { roleLevel = v; }
	public void setPaySubject(String v) { paySubject = v; }
	public void setPayBody(String v) { payBody = v; }
	public void setCustomInfo(String v) { customInfo = v; }
}
