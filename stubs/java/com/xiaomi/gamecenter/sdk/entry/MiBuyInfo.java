/*
 * Stand-in for the Xiaomi game-centre SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Log-in answers with a user, a payment answers unpaid (failed)
 * unless a test set standin.StandIn.paid.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
	private String cpOrderId, cpUserInfo;
	private int amount;

	public void setCpOrderId(String v) { cpOrderId = v; }
	public void setCpUserInfo(String v) { cpUserInfo = v; }
	public void setAmount(int v) { amount = v; }
}
