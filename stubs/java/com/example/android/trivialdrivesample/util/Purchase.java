/*
 * Stand-in for the in-app billing helper classes (IabHelper and friends, a sample library for Google
 * Play billing v3), a billing service that can't be had here. It answers unpaid: a purchase flow
 * ends without payment and the inventory holds no purchases, unless a test's own call
 * (IabHelper.payNextPurchaseInTest) lets the next purchase be paid.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {

	private final String orderId;
	private final String sku;
	private final String originalJson;
	private final String signature;

	/**
	 * Real Purchase parses these fields from the JSON; this stub takes them as given.
	 */
	Purchase(String orderId, String sku, String originalJson, String signature) {
		this.orderId = orderId;
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
