/*
 * Stand-in for the TalkingData ad-tracking SDK (analytics; not served by Maven Central). It reports
 * nothing anywhere: each payment event is logged and kept in memory, in order.
 */
package com.tendcloud.appcpa;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkingDataAppCpa {

	/** Every onPay call, as "userId,orderId,amount,currency,payType". */
	public static final List<String> payEvents = new CopyOnWriteArrayList<>();

	public static void onPay(String accountId, String orderId, int amount, String currencyType, String payType) {
		String event = accountId + "," + orderId + "," + amount + "," + currencyType + "," + payType;
		payEvents.add(event);
		Log.i("TalkingDataAppCpa", "onPay " + event);
	}
}
