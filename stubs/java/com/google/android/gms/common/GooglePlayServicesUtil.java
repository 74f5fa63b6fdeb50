/*
 * Stand-in for Google Play services' games sign-in (com.google.android.gms), a sign-in service that
 * can't be had here: the device's account signs in to the game whenever a client connects, and its
 * player is the one of this install.
 */
package com.google.android.gms.common;

public class GooglePlayServicesUtil {

	public static String getErrorString(int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return "SUCCESS";
			case ConnectionResult.SIGN_IN_REQUIRED:
				return "SIGN_IN_REQUIRED";
			default:
				return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}
}
