/*
 * Stand-in for Google Play services' games sign-in (com.google.android.gms), a sign-in service that
 * can't be had here: the device's account signs in to the game whenever a client connects, and its
 * player is the one of this install.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.UUID;

public final class Games {

	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("games");
	public static final PlayersApi Players = new PlayersApi();

	public static class PlayersApi {
		/** The signed-in player of this install (its id is made once and kept), or null when not connected. */
		public Player getCurrentPlayer(GoogleApiClient client) {
			if (client == null || !client.isConnected()) {
				return null;
			}
			SharedPreferences prefs = client.getContext().getSharedPreferences("gms_games", Context.MODE_PRIVATE);
			String id = prefs.getString("player_id", null);
			if (id == null) {
				id = "g" + Math.abs(UUID.randomUUID().getMostSignificantBits());
				prefs.edit().putString("player_id", id).apply();
			}
			final String playerId = id;
			return new Player() {
				@Override
				public String getDisplayName() {
					// A fixed name here, not the account's display name.
					return "Player";
				}

				@Override
				public String getPlayerId() {
					return playerId;
				}
			};
		}
	}

	/**
	 * Does nothing here, unlike Play services, which signs the player out; the client stays
	 * connected.
	 */
	public static void signOut(GoogleApiClient client) {
	}
}
