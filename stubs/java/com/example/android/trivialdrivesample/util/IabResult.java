/*
 * Stand-in for the in-app billing helper classes (IabHelper and friends, a sample library for Google
 * Play billing v3), a billing service that can't be had here. It answers unpaid: a purchase flow
 * ends without payment and the inventory holds no purchases, unless a test's own call
 * (IabHelper.payNextPurchaseInTest) lets the next purchase be paid.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {

	private final int response;
	private final String message;

	/**
	 * Real IabResult adds the response description to the message; this stub keeps the message
	 * unchanged.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
