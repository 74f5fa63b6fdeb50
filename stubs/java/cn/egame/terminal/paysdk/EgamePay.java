/*
 * Stand-in for the China Telecom egame payment SDK (billing service; not part of this project):
 * only the members the game calls. A payment answers unpaid (failed) unless a test set
 * standin.StandIn.paid.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

import standin.StandIn;

public class EgamePay {

	/** Error code of an order that was not paid. */
	public static final int UNPAID = -2;

	public static void pay(Activity activity, final Map<String, String> params, final EgamePayListener listener) {
		StandIn.post(() -> {
			if (StandIn.paid) {
				listener.paySuccess(params);
			} else {
				listener.payFailed(params, UNPAID);
			}
		});
	}
}
