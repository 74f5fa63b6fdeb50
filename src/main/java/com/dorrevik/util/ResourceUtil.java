/*
 * Turns a run-time resource name into a drawable id, looked up by name in the host app's package.
 */
package com.dorrevik.util;

import android.content.Context;

/** Resources whose names are made at run time (level digits, VIP icons). */
public class ResourceUtil {

    /** The drawable of that name in the host app, or 0 when there is none. */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
