/*
 * Stand-in for the Anzhi payment SDK (billing service; not part of this project): only the members
 * the game calls. A payment answers unpaid unless a test set standin.StandIn.paid.
 */
package com.anzhi.djpay.sdk.inter;

public interface AnzhiDjCallback {
	void onCallback(int code, String msg);
}
