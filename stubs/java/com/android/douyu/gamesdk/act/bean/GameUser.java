/*
 * Stand-in for the DouYu game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Its log-in and pay pages are DouyuActivity, which answers the game
 * through onActivityResult: log-in with a user session, a payment unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.android.douyu.gamesdk.act.bean;

public class GameUser {
	private String uid, roleName, zoneId, roleLevel, loginTime;

	public void setUid(String v) { uid = v; }
	public void setRoleName(String v) { roleName = v; }
	public void setZoneID(String v) { zoneId = v; }
	public void setRoleLevel(String v) { roleLevel = v; }
	public void setLoginTime(String v) { loginTime = v; }
}
