/*
 * Lazily builds four shared ImageLoader instances (thumbnail, normal, icon and large), each backed
 * by a BitmapCache. On HONEYCOMB_MR1 and later, the cache size comes from the heap headroom
 * reported by Runtime. On older releases it uses small fixed counts instead. Each getter creates
 * its loader on the first call and returns the same static object after that. The release methods
 * destroy the loaders and set them to null, so the next getter call builds a new loader sized from
 * the memory available at that moment.
 */
package com.elmetia.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;
import com.elmetia.af.image.BitmapCache;
import com.elmetia.af.image.ImageLoader;

public class ImageCacheManager
{
    public static ImageCacheManager instance;

    /**
     * Creates the instance on first use and returns the same one afterwards; releaseAll sets it
     * back to null.
     */
    public static ImageCacheManager getInstance()
    {
        if (null == instance)
        {
            instance = new ImageCacheManager();
        }

        return instance;
    }

    public static ImageLoader thumbnailCache;

    @SuppressLint("NewApi")
    public static ImageLoader getThumbnailCache()
    {
        if (null == thumbnailCache)
        {
            thumbnailCache = new ImageLoader();

            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory();
            long totalMemory = rt.totalMemory();
            long freeMemory = rt.freeMemory();
            // Headroom in KB is what the heap can still grow by plus what is free now. Example:
            // max 64 MB, total 32 MB, free 8 MB gives (64 - 32 + 8) MB = 40960 KB.
            long availMemory = (maxMemory - totalMemory + freeMemory) / 1024;
            BitmapCache bitmapCache = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                final int cacheSize = (int) availMemory / 4;
                // Caps the size at one eighth of the maximum heap. With the numbers above, a
                // quarter of the headroom is 10240 and 65536 / 8 is 8192, so the result is 8192.
                final long referencesSize = Math.min(rt.maxMemory() / 1024 / 8, cacheSize);
                bitmapCache = new BitmapCache((int) referencesSize);
            }
            else
            {
                // Headroom in MB doubled, clamped to 10..150. With 40 MB of headroom this gives
                // 80.
                final int cacheSize = Math.min(150, Math.max(10, ((int) (availMemory / 1024)) * 2));
                bitmapCache = new BitmapCache(cacheSize, cacheSize);
            }

            thumbnailCache.setCache(bitmapCache);

            thumbnailCache.setDefaultSize(180, 180);
        }

        return thumbnailCache;
    }

    public static ImageLoader normalImageCache;

    @SuppressLint("NewApi")
    public static ImageLoader getNormalImageCache()
    {
        if (null == normalImageCache)
        {
            normalImageCache = new ImageLoader();

            BitmapCache bitmapCache = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                Runtime rt = Runtime.getRuntime();
                long maxMemory = rt.maxMemory();
                long totalMemory = rt.totalMemory();
                long freeMemory = rt.freeMemory();
                long availMemory = (maxMemory - totalMemory + freeMemory) / 1024;
                // Takes half the headroom instead of the thumbnail's quarter, but keeps the same
                // one-eighth-of-heap cap. With 40960 KB of headroom, min(20480, 8192) gives 8192.
                int cacheSize = (int) availMemory / 2;
                long referencesSize = Math.min(cacheSize, rt.maxMemory() / 1024 / 8);
                bitmapCache = new BitmapCache((int) referencesSize);
            }
            else
            {
                bitmapCache = new BitmapCache(3, 6);
            }

            normalImageCache.setCache(bitmapCache);

            Context ctx = SdkCore.getCurrentContext();
            ctx.getResources().getDimensionPixelSize(R.dimen.kryptanium_bitmap_size_normal);
            normalImageCache.setDefaultSize(480, 480);
        }

        return normalImageCache;
    }

    public static ImageLoader iconCache;

    @SuppressLint("NewApi")
    public static ImageLoader getIconCache()
    {
        if (null == iconCache)
        {
            iconCache = new ImageLoader();

            BitmapCache bitmapCache = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                Runtime rt = Runtime.getRuntime();
                long maxMemory = rt.maxMemory();
                long totalMemory = rt.totalMemory();
                long freeMemory = rt.freeMemory();
                long availMemory = (maxMemory - totalMemory + freeMemory) / 1024;
                int cacheSize = (int) availMemory / 2;
                long referencesSize = Math.min(cacheSize, rt.maxMemory() / 1024 / 8);
                bitmapCache = new BitmapCache((int) referencesSize);
            }
            else
            {
                bitmapCache = new BitmapCache(3, 6);
            }

            iconCache.setCache(bitmapCache);

            SdkCore.getCurrentContext();
        }

        // Runs on every call, not only when the loader is first created.
        iconCache.setSkipResolver(true);

        return iconCache;
    }

    public static ImageLoader largeImageCache;

    @SuppressLint("NewApi")
    public static ImageLoader getLargeImageCache()
    {
        if (null == largeImageCache)
        {
            largeImageCache = new ImageLoader();

            BitmapCache bitmapCache = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                Runtime rt = Runtime.getRuntime();
                long maxMemory = rt.maxMemory();
                long totalMemory = rt.totalMemory();
                long freeMemory = rt.freeMemory();
                long availMemory = (maxMemory - totalMemory + freeMemory) / 1024;
                // Uses the whole headroom in KB, capped at 8192, with no fraction taken.
                int cacheSize = Math.min(8192, (int) availMemory);
                bitmapCache = new BitmapCache(cacheSize);
            }
            else
            {
                bitmapCache = new BitmapCache(1, 2);
            }

            largeImageCache.setCache(bitmapCache);

            Context ctx = SdkCore.getCurrentContext();
            ctx.getResources().getDimensionPixelSize(R.dimen.kryptanium_bitmap_size_large);
            largeImageCache.setDefaultSize(1280, 1280);
        }

        return largeImageCache;
    }

    /**
     * Frees only the large-image loader and leaves the other three in place; the next
     * getLargeImageCache call rebuilds it.
     */
    public static void releaseLargeImageCache()
    {
        if (null != largeImageCache)
        {
            largeImageCache.destroy();
            largeImageCache = null;
        }
    }

    /**
     * Destroys all four loaders and clears the singleton. Any later getter call re-creates its
     * loader from scratch.
     */
    public static void releaseAll()
    {
        releaseLargeImageCache();

        if (null != normalImageCache)
        {
            normalImageCache.destroy();
            normalImageCache = null;
        }

        if (null != thumbnailCache)
        {
            thumbnailCache.destroy();
            thumbnailCache = null;
        }

        if (null != iconCache)
        {
            iconCache.destroy();
            iconCache = null;
        }

        instance = null;
    }
}
