/*
 * A single Volley ImageLoader, created on first use over the RequestDispatcher queue, serves every
 * call. loadImage sets the placeholder and error image on the view and then hands it the URL and
 * that loader.
 */
package com.dorrevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.request.RequestDispatcher;

/** Loads the SDK's pictures into NetworkImageViews through the request queue, with a memory cache. */
public class ImageLoader {

    /**
     * The Volley type is written fully qualified because this class has the same simple name,
     * ImageLoader.
     */
    private static com.android.volley.toolbox.ImageLoader loader;

    /**
     * synchronized, so two first callers cannot build two loaders with separate caches. The queue
     * obtained from the first caller's context is kept for the life of the process.
     */
    public static synchronized com.android.volley.toolbox.ImageLoader getLoader(Context context) {
        if (loader == null) {
            // An LruCache with the default entry size counts entries, not bytes, so at most 20
            // decoded bitmaps are kept whatever their size.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            loader = new com.android.volley.toolbox.ImageLoader(RequestDispatcher.getQueue(context),
                    new com.android.volley.toolbox.ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return loader;
    }

    /** Shows url in view, defRes while it loads or when it fails; an empty url shows defRes only. */
    public static void loadImage(Context context, NetworkImageView view, String url, int defRes, boolean round) {
        // Both resource ids are set before setImageUrl, which can start the load and show the
        // default image at once.
        view.setDefaultImageResId(defRes);
        view.setErrorImageResId(defRes);
        view.setImageUrl(TextUtils.isEmpty(url) ? null : url, getLoader(context));
    }
}
