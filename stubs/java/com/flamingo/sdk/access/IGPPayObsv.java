/*
 * Stand-in for the GuoPan (flamingo) game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Init succeeds, log-in answers with a user, the exit
 * page asks the player, a payment answers unpaid (the player leaves the pay page) unless a test set
 * standin.StandIn.paid.
 */
package com.flamingo.sdk.access;

public interface IGPPayObsv {
	void onPayFinish(GPPayResult result);
}
