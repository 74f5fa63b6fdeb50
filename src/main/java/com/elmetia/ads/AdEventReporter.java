/*
 * Sends one analytics event under the caller's action name, tagged with the manager config's space
 * code and type plus the unit's network name and unit key.
 */
package com.elmetia.ads;

import com.elmetia.context.SdkCore;
import com.elmetia.stats.Analytics;

import java.util.HashMap;

public class AdEventReporter {
    public static void reportAdEvent(String action, PromoteManager manager, PromoteUnit unit) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ad_space_code", manager.config.code);
        params.put("ad_network", unit.getServiceName());
        params.put("ad_ori_id", unit.unitKey);
        params.put("ad_type", manager.config.type);
        Analytics.trackEvent(SdkCore.getCurrentContext(), action, params);
    }
}
