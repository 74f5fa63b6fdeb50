/*
 * Stand-in for Google Play services' games sign-in (com.google.android.gms), a sign-in service that
 * can't be had here: the device's account signs in to the game whenever a client connects, and its
 * player is the one of this install.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Why a connection failed; the stand-in's connections don't fail, so it has no resolution to start. */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Always false here, unlike Play services, where errors such as SIGN_IN_REQUIRED can carry a
	 * resolution.
	 */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(errorCode) + "}";
	}
}
