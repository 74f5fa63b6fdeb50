/*
 * Stand-in for the Xiaomi game-centre SDK (sign-in and billing service; not part of this project):
 * only the members the game calls. Log-in answers with a user, a payment answers unpaid (failed)
 * unless a test set standin.StandIn.paid.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
