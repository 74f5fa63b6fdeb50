/*
 * Stand-in for Google Play services' games sign-in (com.google.android.gms), a sign-in service that
 * can't be had here: the device's account signs in to the game whenever a client connects, and its
 * player is the one of this install.
 */
package com.google.android.gms.common.api;

public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
