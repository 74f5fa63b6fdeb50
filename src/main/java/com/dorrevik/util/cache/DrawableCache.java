/*
 * Turns a URL into a Drawable from the picture cache behind ImageLoader.getLoader, without waiting
 * for the network.
 */
package com.dorrevik.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.dorrevik.util.ImageLoader;

/** Backgrounds by URL from the SDK's picture cache (ImageLoader): loaded ones at once, others for next time. */
public class DrawableCache {

    private final Context context;

    public DrawableCache(Context context) {
        this.context = context;
    }

    /** The picture at url if it is in the cache, else null; a missing one starts loading. */
    public Drawable getDrawable(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The listener does nothing, so a bitmap fetched later is never pushed to the caller; it
        // appears only when getDrawable is called again with the same url.
        ImageContainer container = ImageLoader.getLoader(context).get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Bitmap bitmap = container.getBitmap();
        // A cached bitmap gets a new BitmapDrawable on each call, scaled for this context's screen
        // density.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
