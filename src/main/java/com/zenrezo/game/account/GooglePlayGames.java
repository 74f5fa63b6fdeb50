/*
 * Wraps a GoogleApiClient for the Games API as a lazily created singleton and turns its connection
 * callbacks into a login result for AndroidAccount. init must run first, with an Activity as
 * context: later calls skip work or report failure while the client is null, and failure
 * resolution casts the context to Activity. userDoConnect sets loginNeedCallback and
 * mAutoStartSignInFlow. onConnected and onConnectionFailed then read and clear those flags to
 * decide whether to report through nativeCallback. connect, disconnect and onDestroy only drive
 * the client and never report.
 */
package com.zenrezo.game.account;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.avos.avoscloud.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class GooglePlayGames implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG = "GooglePlayGames";
	/**
	 * Created on the first getInstance call and reused afterwards; it holds the client and the
	 * flags below.
	 */
	static GooglePlayGames instance = null;

	//=======================================
	// 自己的成员变量
	//=======================================
	private GoogleApiClient mGoogleApiClient = null;

	/**
	 * Cast to Activity in onConnectionFailed to launch a resolution, so init should receive an
	 * Activity rather than any other Context.
	 */
	private Context mContext = null;

	//=======================================
	// 重连管理变量
	//=======================================
	/** Request code we use when invoking other Activities to complete the sign-in flow. */
	public static final int RC_SIGN_IN = 9001;

	/** Set to true when the user starts sign-in, so that a connection failure gets resolved. */
	private boolean mAutoStartSignInFlow = false;

	/** Set to true while resolving a connection failure */
	public boolean mResolvingConnectionFailure = false;

	//=======================================
	// 登录回调用记录
	//=======================================

	private boolean loginNeedCallback = false;

	//=======================================
	// Android生命周期
	//=======================================

	public static GooglePlayGames getInstance() {
		// Creation only allocates the object; no client exists until init is called.
		if (instance == null) {
			instance = new GooglePlayGames();
		}
		return instance;
	}

	public void init(Context pContext) {
		mContext = pContext;

		// Builds the client but does not connect it; a connection starts only through connect,
		// userDoConnect or a suspension reconnect.
		mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();

	}

	public void onDestroy() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	//======================================================
	// 重连管理
	//======================================================

	@Override
	public void onConnected(Bundle pBundle) {
		Log.d(TAG, "onConnected(): connected to Google APIs");
		// A connected client may still yield no player; that case reports failure (0), while a
		// found player reports success (1).
		Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		String displayName = "???";
		if (p == null) {
			// Reports only when userDoConnect asked for it. The flag is cleared first, so a later
			// reconnect through onConnectionSuspended does not report again.
			if (loginNeedCallback) {
				loginNeedCallback = false;
				nativeCallback(0);
			}
		} else {
			displayName = p.getDisplayName();
			if (loginNeedCallback) {
				loginNeedCallback = false;
				nativeCallback(1);
			}
		}
		Log.d(TAG, "mGamesClient.getCurrentPlayer() getPlayerId:" + (p != null ? p.getPlayerId() : null) + " displayName:" + displayName);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed(): attempting to resolve " + "  str:" + result.toString() + ", errorCode: " + result.getErrorCode());
		// Further failures are ignored while a resolution is in progress, so only one resolution
		// is launched at a time.
		if (mResolvingConnectionFailure) {
			return;
		}
		// Failures from a plain connect() are only logged. Sign-in UI is tried only after
		// userDoConnect set this flag, and it is cleared at once so a repeat failure is not
		// resolved again.
		if (mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mResolvingConnectionFailure = true;
			if (result.hasResolution()) {
				try {
					// Hands the failure to its resolution screen with RC_SIGN_IN as the request
					// code. No login result is reported here, and mResolvingConnectionFailure
					// stays true on this path.
					result.startResolutionForResult((Activity) mContext, RC_SIGN_IN);
				} catch (IntentSender.SendIntentException e) {
					// The intent is canceled
					mGoogleApiClient.connect();
					// If the resolution intent cannot be sent, reconnecting retries. The auto
					// sign-in flag is already cleared, so a repeated failure is only logged.
					mResolvingConnectionFailure = false;
				}
			} else {
				int errorCode = result.getErrorCode();
				String errorMessage = GooglePlayServicesUtil.getErrorString(errorCode);
				mResolvingConnectionFailure = false;
				// No resolution exists, so the pending login request is answered with failure (0).
				nativeCallback(0);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended(): attempting to reconnect");
		// Reconnects right away; loginNeedCallback is normally already cleared, so the resulting
		// onConnected does not report.
		mGoogleApiClient.connect();
	}

	public void disconnect() {
		Log.d(TAG, "onStop(): disconnecting");
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	public void connect() {
		Log.d(TAG, "onStart(): connecting");
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	public String checkGPLogin() {
		// Login state is returned as the string "1" or "0" rather than a boolean.
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected()) ? "1" : "0";
	}

	public void userDoConnect() {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				// When already connected, onConnected runs synchronously with a null bundle, which
				// it never reads, so the result is reported at once.
				loginNeedCallback = true;
				onConnected(null);
				return;
			}
			// Both flags are set before connect() so whichever callback fires next sees them.
			mAutoStartSignInFlow = true;
			loginNeedCallback = true;
			mGoogleApiClient.connect();
		} else {
			// No client exists because init never ran, so failure is reported immediately.
			nativeCallback(0);
		}
	}

	public void userDoSignOut() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Log.d(TAG, "google play sign out while connected");
			// Signs out of the Games API before disconnecting; when not connected, nothing
			// happens.
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}

	//======================================================
	// 各种直接调用方法
	//======================================================
	public String getPlayerID() {
		// An empty string is returned when no player is available or when the lookup throws.
		String playerID = "";
		try {
			Player pl = Games.Players.getCurrentPlayer(mGoogleApiClient);
			if (pl != null) {
				playerID = pl.getPlayerId();
				LogUtil.log.d(TAG, "IN=====3333=========");
			} else {
				LogUtil.log.d(TAG, "IN=====4444=========");
			}
		} catch (Exception e) {
			LogUtil.log.d(TAG, "IN=====5555=========" + e.toString());
			e.printStackTrace();
		}
		return playerID;
	}

	//======================================================
	// 回调方法
	//======================================================
	// flag: 1成功，0失败
	public static void nativeCallback(int flag) {
		// Static so SDK callbacks and other classes can report without the instance; flag follows
		// the 1/0 convention above.
		AndroidAccount.doLoginCallback(flag);
	}
}
