/*
 * Exits the Upay billing instance on destroy, when one exists.
 */
package com.zenrezo.game.account;

import com.upay.billing.sdk.Upay;

public class KuPaiSDKUtil {

	public static void onDestroy() {
		Upay up = Upay.getInstance("YOUR_UPAY_APP_ID");
		if (up != null) {
			up.exit();
		}
	}

}
