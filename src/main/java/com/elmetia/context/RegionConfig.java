/*
 * Chooses the API host from the region settings and builds versioned API URLs from it.
 * selectApiRegion stores the host index in apiRegion, which keeps its default of 0 until then.
 * getApiBaseUrl combines apiRegion with the test-mode flag, loaded once from manifest metadata,
 * and the SdkConfig HTTP switches. buildApiUrl then appends the version and path.
 */
package com.elmetia.context;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.model.SdkConfig;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;

public class RegionConfig {

    public static int apiRegion;

    public static boolean testMode;

    public static boolean testModeLoaded;

    public static void selectApiRegion() {
        // Region 1 maps to host 0 and region 2 to host 1. Region 0 uses getRegionCode, which there
        // follows the saved language: zh_CN gives 0 and anything else gives 1. Other values keep
        // the previous apiRegion.
        switch (RegionSettings.getRegion()) {
        case 0:
            if (RegionSettings.getRegionCode() == 0) {
                apiRegion = 0;
            } else {
                apiRegion = 1;
            }
            break;
        case 1:
            apiRegion = 0;
            break;
        case 2:
            apiRegion = 1;
            break;
        default:
            break;
        }
        Logger.verbose("Nimbus.REGION", "selectAPIRegion: " + apiRegion);
    }

    public static void loadTestMode() {
        // The loaded flag is set only when a context exists, so calls made before one is available
        // keep retrying. parseBoolean is true only for "true" in any case, and missing metadata
        // gives false.
        if (!testModeLoaded) {
            Context context = SdkCore.getCurrentContext();
            if (context != null) {
                String meta = DeviceUtils.getMetaData(context, "ELMETIA_TESTMODE");
                testMode = Boolean.parseBoolean(meta);
                testModeLoaded = true;
            }
        }
    }

    public static String getApiBaseUrl() {
        // The system property "elmetia.api.base" (set by the server replacement) points every
        // call at that server.
        String override = System.getProperty("elmetia.api.base");
        if (!TextUtils.isEmpty(override)) {
            return override;
        }
        loadTestMode();

        boolean http = false;

        if (SdkConfig.httpApi || SdkConfig.forceHttp) {
            http = true;
        }

        String base = null;

        String proto;

        if (http) {
            proto = "http://";
        } else {
            proto = "https://";
        }

        // Test hosts use explicit ports over plain HTTP and none over HTTPS. An apiRegion other
        // than 0 or 1 leaves base null.
        if (testMode) {
            switch (apiRegion) {
            case 0:
                base = (http ? "http://testapi.china-host.example:3011/" : "https://testapi.china-host.example/");
                break;
            case 1:
                base = (http ? "http://testapi.intl-host.example:4011/" : "https://testapi.intl-host.example/");
                break;
            default:
                break;
            }
        } else {
            switch (apiRegion) {
            case 0:
                base = proto + "api.china-host.example/";
                break;
            case 1:
                base = proto + "api.intl-host.example/";
                break;
            default:
                break;
            }

        }
        return base;
    }

    public static String buildApiUrl(String uri) {
        return buildApiUrl(uri, 2);
    }

    public static String buildApiUrl(String uri, int apiVersion) {
        if (!TextUtils.isEmpty(uri)) {
            return getApiBaseUrl() + apiVersion + "/" + uri;
        }
        return null;
    }
}
