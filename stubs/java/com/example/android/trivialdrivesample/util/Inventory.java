/*
 * Stand-in for the in-app billing helper classes (IabHelper and friends, a sample library for Google
 * Play billing v3), a billing service that can't be had here. It answers unpaid: a purchase flow
 * ends without payment and the inventory holds no purchases, unless a test's own call
 * (IabHelper.payNextPurchaseInTest) lets the next purchase be paid.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that are owned and not yet consumed, by sku. */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(Iterable<Purchase> owned) {
		for (Purchase p : owned) {
			purchases.put(p.getSku(), p);
		}
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
