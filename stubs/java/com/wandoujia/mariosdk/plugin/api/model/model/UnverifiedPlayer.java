/*
 * Stand-in for the Wandoujia game plug-in SDK (sign-in service; not part of this project): only the
 * members the game calls. Log-in answers with a user.
 */
package com.wandoujia.mariosdk.plugin.api.model.model;

public class UnverifiedPlayer {
	private final String id;

	public UnverifiedPlayer(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
