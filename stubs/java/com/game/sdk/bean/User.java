/*
 * Stand-in for the GuaiMao game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Log-in answers with a user, a purchase answers unpaid (failed) unless
 * a test set standin.StandIn.paid.
 */
package com.game.sdk.bean;

public class User {
	private final String sid;

	public User(String sid) {
		this.sid = sid;
	}

	public String getSid() {
		return sid;
	}
}
