/*
 * Carries the options for one interstitial display: close button, login listener, request code and
 * dialog.
 */
package com.elmetia.interstitial;

import com.elmetia.open.KTAccountManager;

public class LoginRequest {
	public InterstitialDialog closeListener;
	public boolean showCloseButton = true;
	public boolean cancelable;
	public KTAccountManager.KTLoginListener listener;
	public int requestCode;
}
