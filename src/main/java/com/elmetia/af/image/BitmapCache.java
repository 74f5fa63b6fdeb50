/*
 * Memory cache for bitmaps keyed by string, with the strategy chosen by API level on every call.
 * On HONEYCOMB_MR1 and later it uses the platform LruCache, weighted in kilobytes. Below that it
 * uses an access-ordered strong map whose eldest entry spills into a bounded soft-reference map.
 * The one-argument constructor builds only the LruCache and the two-argument one builds only the
 * maps, so the constructor used must match the device's branch.
 */
package com.elmetia.af.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.elmetia.util.Logger;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

@SuppressLint("NewApi")
public class BitmapCache {

	public LruCache<String, Bitmap> lruCache;
	public HashMap<String, Bitmap> strongCache;
	public LinkedHashMap<String, SoftReference<Bitmap>> softCache;
	/**
	 * Strong map limit: trimToSoftCache evicts once the size reaches this value.
	 */
	public int memoryCapacity = 16;
	/**
	 * Soft map limit: one eldest soft entry is dropped when the size goes past it.
	 */
	public int softCapacity = 16;

	public BitmapCache(int maxSize) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			lruCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Weights each entry by its bitmap bytes divided by 1024, so maxSize is in
					// kilobytes. For example, a 100x100 ARGB_8888 bitmap is 40000 bytes and counts
					// as 39.
					return sizeOfBitmap(key, bitmap);
				}
				
				public int sizeOfBitmap(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
		}
	}

	public BitmapCache(int strongCapacity, int softCapacity) {
		memoryCapacity = strongCapacity;
		this.softCapacity = softCapacity;
		// Access order true makes iteration start at the least recently used key, which
		// trimToSoftCache relies on to pick its victim.
		strongCache = new LinkedHashMap<String, Bitmap>(memoryCapacity / 2, 0.75f, true);
		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(this.softCapacity / 2, 0.75f, true);
	}

	/**
	 * Runs inside put with strongCache locked and moves at most one eldest entry per call. With
	 * capacity 16, the 16th put moves the eldest entry to soft references and leaves 15.
	 */
	public void trimToSoftCache() {
		if (strongCache.size() >= memoryCapacity) {
			Iterator<String> iterator = strongCache.keySet().iterator();
			if (iterator.hasNext()) {
				String key = iterator.next();
				Bitmap value = strongCache.get(key);
				strongCache.remove(key);
				if (value != null) {
					softCache.put(key, new SoftReference<Bitmap>(value));
					// Drops only one eldest soft entry, matching the single entry just added.
					if (softCache.size() > softCapacity) {
						iterator = softCache.keySet().iterator();
						if (iterator.hasNext()) {
							key = iterator.next();
							softCache.remove(key);
						}
					}
				}
			}
		}
	}

	public Bitmap get(String key) {
		Bitmap bitmap = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			synchronized (lruCache) {
				bitmap = lruCache.get(key);
			}
		} else {
			synchronized (strongCache) {
				bitmap = strongCache.get(key);
				if (bitmap != null) {
					// Re-inserting moves the key to the most recent end of the order.
					strongCache.remove(key);
					strongCache.put(key, bitmap);
					return bitmap;
				}
			}
			// Soft lookup runs outside the strongCache lock, and a hit is returned without being
			// promoted back to the strong map.
			SoftReference<Bitmap> bitmapSoftReference = softCache.get(key);
			if (bitmapSoftReference != null) {
				bitmap = bitmapSoftReference.get();
				if (bitmap != null) {
					return bitmap;
				} else {
					// The garbage collector has cleared the reference, so the dead entry is
					// removed.
					softCache.remove(key);
				}
			}
		}
		return bitmap;
	}

	public void put(String key, Bitmap bitmap) {
		// Null bitmaps are ignored.
		if (bitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				synchronized (lruCache) {
					// An existing entry is kept rather than replaced; this lookup also counts
					// toward the LruCache hit and miss statistics.
					if (lruCache.get(key) == null) {
						lruCache.put(key, bitmap);
					}
				}
			} else {
				synchronized (strongCache) {
					strongCache.put(key, bitmap);
					trimToSoftCache();
				}
			}
		}
	}

	/**
	 * Unlike clear, this also nulls the backing structures, so the instance must not be used
	 * afterwards.
	 */
	public void destroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			Logger.verbose(getClass().getSimpleName(), hashCode() + "[BEFORE DESTROY CACHE]maxSize="
					+ lruCache.maxSize() + ",size=" + lruCache.size() + ",created=" + lruCache.createCount()
					+ ",hit=" + lruCache.hitCount() + ",evicted=" + lruCache.evictionCount() + ",missed="
					+ lruCache.missCount() + ",put=" + lruCache.putCount());
			lruCache.evictAll();
			lruCache = null;
		} else {
			strongCache.clear();
			softCache.clear();
			strongCache = null;
			softCache = null;
		}
	}
	
	/**
	 * Empties the cache but keeps it usable, logging LruCache statistics first on newer devices.
	 */
	public void clear() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			Logger.verbose(getClass().getSimpleName(), hashCode() + "[BEFORE CLEAR CACHE]maxSize="
					+ lruCache.maxSize() + ",size=" + lruCache.size() + ",created=" + lruCache.createCount()
					+ ",hit=" + lruCache.hitCount() + ",evicted=" + lruCache.evictionCount() + ",missed="
					+ lruCache.missCount() + ",put=" + lruCache.putCount());
			lruCache.evictAll();
		} else {
			strongCache.clear();
			softCache.clear();
		}
	}
}
