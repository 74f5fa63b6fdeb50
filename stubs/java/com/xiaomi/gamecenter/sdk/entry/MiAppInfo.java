/*
 * Stand-in for the Xiaomi game-centre SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Log-in answers with a user, a payment answers unpaid (failed)
 * unless a test set standin.StandIn.paid.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
	private String appId, appKey;

	public void setAppId(String v) { appId = v; }
	public void setAppKey(String v) { appKey = v; }
}
