/*
 * Stand-in for the in-app billing helper classes (IabHelper and friends, a sample library for Google
 * Play billing v3), a billing service that can't be had here. It answers unpaid: a purchase flow
 * ends without payment and the inventory holds no purchases, unless a test's own call
 * (IabHelper.payNextPurchaseInTest) lets the next purchase be paid.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The billing helper; every answer comes on the main thread, as the helper's listeners expect. */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** Purchases made and not consumed yet (the store's side). */
	private static final List<Purchase> owned = new ArrayList<Purchase>();
	private static boolean payNext;

	/** Only for tests: the next purchase flow is paid. */
	public static synchronized void payNextPurchaseInTest() {
		payNext = true;
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Context context;
	private boolean setUp;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/**
	 * Ignored in this stub, unlike the real helper, which turns its debug logging on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * The real helper throws IllegalStateException when it is set up twice; this stub accepts
	 * repeated setup and always reports success.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				setUp = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetup();
		main.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv;
				synchronized (IabHelper.class) {
					inv = new Inventory(new ArrayList<Purchase>(owned));
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** Unpaid unless a test let it pay: then the sku is bought and owned until consumed. */
	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		// The real helper also throws IllegalStateException while another async operation is in
		// progress; this stub checks only setup, so calls may overlap.
		checkSetup();
		main.post(new Runnable() {
			@Override
			public void run() {
				Purchase bought = null;
				synchronized (IabHelper.class) {
					if (payNext) {
						payNext = false;
						String orderId = "GPA." + UUID.randomUUID();
						String json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"" + context.getPackageName()
								+ "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
								+ ",\"purchaseState\":0}";
						bought = new Purchase(orderId, sku, json, "");
						owned.add(bought);
					}
				}
				if (bought == null) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), bought);
				}
			}
		});
	}

	/** The stand-in's purchase flow answers without an activity result, so none is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The real helper returns true for its own request code and ends the purchase flow there.
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetup();
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetup();
		final List<Purchase> list = new ArrayList<Purchase>(purchases);
		main.post(new Runnable() {
			@Override
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase p : list) {
					results.add(consume(p));
				}
				listener.onConsumeMultiFinished(list, results);
			}
		});
	}

	private static synchronized IabResult consume(Purchase purchase) {
		if (purchase != null && owned.remove(purchase)) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
	}

	public void dispose() {
		// The real dispose also unbinds the billing service; this stub only clears the setup flag.
		setUp = false;
	}

	private void checkSetup() {
		if (!setUp) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
	}
}
