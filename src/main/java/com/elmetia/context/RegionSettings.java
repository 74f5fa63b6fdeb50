/*
 * Resolves the build region from manifest metadata or a default string resource, maps it to names
 * and codes, and keeps the user's language in preferences. getRegion reloads the region from the
 * current SDK context on every call, so a recognized metadata or resource value replaces any
 * earlier assignment to region. getRegionCode collapses the three regions into two codes and
 * defers to the language for Global.
 */
package com.elmetia.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

import java.util.Locale;

public class RegionSettings {
    public static int region = 1;

    public static String language;

    public static int getRegion() {
        loadRegion(SdkCore.getCurrentContext());
        return region;
    }

    public static String getRegionName() {
        String name = null;
        // Region 0 is Global, 1 is China and 2 is International; any other value is reported as
        // China.
        switch (getRegion()) {
        case 0:
            name = "Global";
            break;
        case 1:
            name = "China";
            break;
        case 2:
            name = "International";
            break;
        default:
            name = "China";
            break;
        }
        return name;
    }

    public static boolean isInternational() {
        return getRegionCode() == 1;
    }

    public static int getRegionCode() {
        int code;
        // China gives 0 and International gives 1. Global loads the language instead, giving 0
        // only for zh_CN (compared case-insensitively) and 1 for anything else, such as en_US.
        switch (getRegion()) {
        case 1:
            code = 0;
            break;
        case 2:
            code = 1;
            break;
        default:
            loadLanguage(SdkCore.getCurrentContext(), null);
            if (language.equalsIgnoreCase("zh_CN")) {
                code = 0;
            } else {
                code = 1;
            }
            break;
        }
        return code;
    }

    public static void loadLanguage(Context ctx, SharedPreferences.Editor editor) {

        language = Persistence.getPreferences(ctx).getString("rms_community_type_ktinit_info_language", null);
        Logger.verbose("Nimbus.REGION", "load from saved lang: " + language);
        // With nothing saved, the language is built from the default locale as language_country,
        // for example "en_US", and stored. A passed editor is only filled, leaving the commit to
        // the caller; without one, the value is committed here.
        if (language == null) {
            language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if (editor == null) {
                editor = Persistence.getEditor(ctx);
                editor.putString("rms_community_type_ktinit_info_language", language);
                Persistence.commitAsync(editor);
            } else {
                editor.putString("rms_community_type_ktinit_info_language", language);
            }
        }
    }

    public static void loadRegion(Context context) {
        if (context != null) {
            String build_type = DeviceUtils.getMetaData(context, "ELMETIA_REGION");
            // Manifest metadata takes precedence; the kt_default_region resource is tried only
            // when there is no metadata and its id has been resolved. An unrecognized name leaves
            // region unchanged.
            if (build_type == null) {
                if (R.string.kt_default_region > 0) {
                    build_type = context.getString(R.string.kt_default_region);
                }
            }
            if (build_type != null) {
                if ("China".equalsIgnoreCase(build_type)) {
                    region = 1;
                } else if ("International".equalsIgnoreCase(build_type)) {
                    region = 2;
                } else if ("Global".equalsIgnoreCase(build_type)) {
                    region = 0;
                }
            }
        }
        if(region == -1){
            region = 1;
        }
        Logger.verbose("Nimbus.REGION", "build_type=" + region);
    }

    public static boolean isTestMode(Context context) {
        // Reads the metadata on every call, unlike the flag that RegionConfig loads once.
        String meta = DeviceUtils.getMetaData(context, "ELMETIA_TESTMODE");
        return Boolean.parseBoolean(meta);
    }
}
