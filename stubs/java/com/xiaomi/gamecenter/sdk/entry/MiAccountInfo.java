/*
 * Stand-in for the Xiaomi game-centre SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Log-in answers with a user, a payment answers unpaid (failed)
 * unless a test set standin.StandIn.paid.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
	private final String uid, sessionId;

	public MiAccountInfo(String uid, String sessionId) {
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return "MiAccountInfo{uid=" + uid + "}";
	}
}
