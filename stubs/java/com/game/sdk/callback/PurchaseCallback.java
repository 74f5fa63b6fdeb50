/*
 * Stand-in for the GuaiMao game SDK (sign-in and billing service; not part of this project): only
 * the members the game calls. Log-in answers with a user, a purchase answers unpaid (failed) unless
 * a test set standin.StandIn.paid.
 */
package com.game.sdk.callback;

import com.game.sdk.bean.Purchase;

public interface PurchaseCallback {
	void onSuccess(String orderId, Purchase purchase);

	void onFail(String msg);

	void onCancel();
}
