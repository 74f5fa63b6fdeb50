package com.elmetia.common;

import android.content.Context;

import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;

/** Small helpers of the account pages. */
public class Tools {
	public static final int PASSWORD_MIN = 6;
	public static final int PASSWORD_MAX = 18;

	/**
	 * The log-in type the game fixes in its manifest (meta-data ELMETIA_LOGINTYPE), or null when it
	 * fixes none; with one, the log-in starts on the landing page and not on the saved accounts.
	 */
	public static String getLoginType() {
		Context context = SdkCore.getCurrentContext();
		return context == null ? null : DeviceUtils.getMetaDataOrNull(context, "ELMETIA_LOGINTYPE");
	}

	/** Whether the password has 6 to 18 characters; if not, says so in a toast. */
	public static boolean checkPasswordRule(Context context, String password) {
		int n = password == null ? 0 : password.length();
		if (n >= PASSWORD_MIN && n <= PASSWORD_MAX) {
			return true;
		}
		AppUtils.showToast(AppUtils.formatWithArgs(context.getString(R.string.kt_rule_password),
				new Object[] { Integer.valueOf(PASSWORD_MIN), Integer.valueOf(PASSWORD_MAX) }));
		return false;
	}
}
