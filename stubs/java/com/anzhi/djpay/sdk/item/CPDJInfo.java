/*
 * Stand-in for the Anzhi payment SDK (billing service; not part of this project): only the members
 * the game calls. A payment answers unpaid unless a test set standin.StandIn.paid.
 */
package com.anzhi.djpay.sdk.item;

public class CPDJInfo {
	public boolean openOfficialLogin;
	public String appKey, secret, channel;

	public void setOpenOfficialLogin(boolean v) { openOfficialLogin = v; }
	public void setAppKey(String v) { appKey = v; }
	public void setSecret(String v) { secret = v; }
	public void setChannel(String v) { channel = v; }
}
