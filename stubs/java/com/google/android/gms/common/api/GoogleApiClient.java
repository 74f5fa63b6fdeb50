/*
 * Stand-in for Google Play services' games sign-in (com.google.android.gms), a sign-in service that
 * can't be had here: the device's account signs in to the game whenever a client connects, and its
 * player is the one of this install.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client of the games API: connect answers its callbacks on the main thread. */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private final List<Api> apis = new ArrayList<Api>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
			callbacks.add(cb);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
			failedListeners.add(l);
			return this;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * The scope is dropped here, whereas Play services' builder keeps it for sign-in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		/**
		 * Builds even with no API added, unlike Play services, whose build() throws; such a
		 * client's connect reports SIGN_IN_REQUIRED.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Builder config;
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder config) {
		this.config = config;
	}

	public Context getContext() {
		return config.context;
	}

	/** Connects unless connected or connecting already; a client without an API fails. */
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		main.post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				if (config.apis.isEmpty()) {
					for (OnConnectionFailedListener l : config.failedListeners) {
						l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					}
					return;
				}
				connected = true;
				for (ConnectionCallbacks cb : config.callbacks) {
					cb.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
