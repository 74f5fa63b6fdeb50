/*
 * Stand-in for the YueYou (sandglass) game SDK (sign-in and billing service; not part of this
 * project): only the members the game calls. Log-in answers (on the SDK's own thread) with a
 * token that the game's verify-server stand-in (standin.AccountServer) knows; the exit has no
 * store page, so the game shows its own; a payment answers unpaid unless a test set
 * standin.StandIn.paid.
 */
package com.sandglass.game.model;

public class UpdateInfo {
	private final boolean update;
	private final String url;

	public UpdateInfo(boolean update, String url) {
		this.update = update;
		this.url = url;
	}

	public boolean isUpdate() {
		return update;
	}

	public String getUrl() {
		return url;
	}
}
