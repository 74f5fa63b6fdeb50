/*
 * openUri does the work, and open and openAdvLink pass the URL straight to it. All three return
 * whether an activity was started for the link.
 */
package com.dorrevik.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Opens a link of an ad or a menu with whatever app handles it. */
public class LinkOpener {

    public static boolean openUri(Context context, String uri) {
        // A null or empty string returns false before any parsing.
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean open(Context context, String url, int linkType) {
        return openUri(context, url);
    }

    public static boolean openAdvLink(Context context, String url, String title) {
        return openUri(context, url);
    }
}
