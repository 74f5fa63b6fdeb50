/*
 * Each method writes one info-level line under the tag EventTracker. onEventValue joins event and
 * value with "=", so ("GAME", "12") logs "GAME=12".
 */
package com.dorrevik.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SDK's analytics: events are written to the log only.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void onEventValue(Context context, String event, String value) {
        Log.i(TAG, event + "=" + value);
    }

    public static void trackLogin(Context context) {
        Log.i(TAG, "login");
    }
}
