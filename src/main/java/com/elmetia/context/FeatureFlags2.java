/*
 * Turns the comma-separated ELMETIA_DISABLE_FEATURES manifest value into a bit mask of disabled
 * features and answers whether a flag is enabled. loadDisabledFeatures must run before isEnabled
 * gives meaningful answers, and it ends by calling FeatureFlags.initFlags.
 */
package com.elmetia.context;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.util.DeviceUtils;

import java.util.HashMap;
import java.util.StringTokenizer;

public class FeatureFlags2 {
    public static long disabledMask;

    public static final HashMap<String, Long> featureBits = new HashMap<String, Long>();

    public static boolean isEnabled(long flag) {
        // A flag is enabled when none of its bits are in the mask. With chat and album disabled,
        // the mask is 131072|4096 = 135168, so isEnabled(4096) is false and isEnabled(1) is true.
        return (disabledMask & flag) == 0;
    }

    public static void loadDisabledFeatures(Context context) {

        featureBits.put("screenshot", 2048L);
        featureBits.put("album", 4096L);
        featureBits.put("friends", 1L);
        featureBits.put("integration_warning", 16384L);
        featureBits.put("modify_nickname", 65536L);
        featureBits.put("notification", 8192L);
        featureBits.put("community", 32768L);
        featureBits.put("cross_promotion", 2L);
        featureBits.put("chat", 131072L);
        featureBits.put("email_phone_binding", 262144L);
        featureBits.put("location", 524288L);
        featureBits.put("contacts", 1048576L);
        featureBits.put("round_corner", 2097152L);
        featureBits.put("device_shake", 4194304L);
        featureBits.put("terms", 8388608L);
        featureBits.put("modify_username", 16777216L);

        String disabled = DeviceUtils.getMetaData(context, "ELMETIA_DISABLE_FEATURES");
        if (!TextUtils.isEmpty(disabled)) {
            StringTokenizer st = new StringTokenizer(disabled, ",");
            // Tokens are matched exactly and are not trimmed, so " album" after a space is
            // ignored, as are unknown names. Bits are only OR-ed in, never cleared.
            while (st.hasMoreTokens()) {
                String f = st.nextToken();
                if (featureBits.containsKey(f)) {
                    disabledMask |= featureBits.get(f);
                }
            }
        }
        FeatureFlags.initFlags();
    }
}
