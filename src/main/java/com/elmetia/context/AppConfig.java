/*
 * Holds process-wide static settings for the SDK: media and icon size limits, cache lifetimes,
 * video limits and the version lookup. The size fields start with built-in defaults, and
 * loadLimits overwrites them from integer resources, each capped at a fixed maximum, so it should
 * run once a Context exists and before the values are read. Test mode, read from manifest metadata
 * through RegionSettings, shortens the request timeout and both cache lifetimes.
 */
package com.elmetia.context;

import android.content.Context;
import android.content.res.Resources;

import com.elmetia.sdk.R;

import java.util.Arrays;
import java.util.List;

public class AppConfig {

    public static long requestTimeoutLong;

    public static long requestTimeoutShort;

    public static int maxScreenshotSize = 480;

    public static int imageQuality = 60;

    public static int largeIconSize = 120;

    public static int smallIconSize = 60;

    public static int albumThumbnailSize = 240;

    public static int topicImageWidth = 320;

    public static int topicImageHeight = 480;

    public static final String[] featurePaths = new String[] { "game/mainpage/feature" };

    public static final List<String> preferenceKeys = Arrays.asList("kt_login_user", "rms_community_type_ktinit_info_language");

    /**
     * Cache lifetimes are in milliseconds: 3600000 is one hour and 600000 is ten minutes.
     * loadLimits sets both to five minutes in test mode.
     */
    public static long cacheExpiry = 3600000L;

    public static long shortCacheExpiry = 600000L;

    /**
     * 话题最大图片数，不得超过9张
     */
    public static int maxTopicImages = 9;

    /** The video picker lets only clips under these through (bytes, milliseconds). */
    public static long maxVideoSize = 100L * 1024 * 1024;
    public static long maxVideoDuration = 5 * 60 * 1000L;

    public static long getRequestTimeout() {

        // Test mode gives 20000 ms (20 s), otherwise 300000 ms (5 min), and the metadata is read
        // again on every call.
        return RegionSettings.isTestMode(SdkCore.getCurrentContext()) ? 20000L : 300000L;
    }

    public static String getSdkVersion(Context ctx) {
        String version;
        // When the generated field holds no positive id, the resource id is resolved by name at
        // runtime and stored back, so later calls skip the lookup.
        if (R.string.kt_version <= 0) {
            R.string.kt_version = ctx.getResources().getIdentifier("kt_version", "string", ctx.getPackageName());
        }
        // Only the default channel is built; the other branches are unused.
        switch (0) {
            case 0:
                version = ctx.getString(R.string.kt_version);
                break;
            case 1:
                version = ctx.getString(R.string.kt_version) + "L";
                break;
            default:
                version = "1.0.0";
                break;
        }

        return version;
    }

    public static void loadLimits(Context ctx) {
        if (ctx != null) {
            Resources res = ctx.getResources();
            // Each value comes from a resource and is capped with Math.min. For example, a
            // kt_image_quality of 95 gives 90, while 70 stays 70.
            maxScreenshotSize = Math.min(res.getInteger(R.integer.kt_home_screenshot_size), 1440);
            imageQuality = Math.min(res.getInteger(R.integer.kt_image_quality), 90);
            smallIconSize = Math.min(res.getInteger(R.integer.kt_iconsize_samll), 120);
            largeIconSize = Math.min(res.getInteger(R.integer.kt_iconsize_large), 180);
            topicImageWidth = Math.min(res.getInteger(R.integer.kt_topicdetail_imagewidth), 480);
            topicImageHeight = Math.min(res.getInteger(R.integer.kt_topicdetail_imageheight), 640);
            albumThumbnailSize = Math.min(res.getInteger(R.integer.kt_album_thumbnail_size), 1440);
            maxTopicImages = Math.min(res.getInteger(R.integer.kt_topic_image_maxcount), 9);
            if (RegionSettings.isTestMode(ctx)) {
                cacheExpiry = 300000L;
                shortCacheExpiry = 300000L;
            }
        }
    }
}
