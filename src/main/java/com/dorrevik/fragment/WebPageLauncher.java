/*
 * Opens a URL in SdkActivity's link screen by packing the link-screen position and the URL into an
 * Intent.
 */
package com.dorrevik.fragment;

import android.content.Context;
import android.content.Intent;

import com.dorrevik.activity.SdkActivity;

/** Opens a web page (e.g. the forgotten-password help) in the SDK's link screen. */
public class WebPageLauncher {

    public static void open(Context context, String url, String title) {
        Intent intent = new Intent(context, SdkActivity.class);
        intent.putExtra(SdkActivity.KEY_POSITION, SdkActivity.POSITION_LINK);
        intent.putExtra(SdkActivity.KEY_LINK, url);
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass a context that is not an activity, such as
        // an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
