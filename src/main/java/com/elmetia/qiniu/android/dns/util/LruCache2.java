/*
 * Map that evicts its least recently accessed entry once it grows past maxEntries, which defaults
 * to 256.
 */
package com.elmetia.qiniu.android.dns.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache2<K, V> extends LinkedHashMap<K, V>
{
    private int maxEntries;

    public LruCache2()
    {
        this(256);
    }

    public LruCache2(int maxEntries)
    {
        // The true argument orders entries by access, so reads also refresh an entry.
        super(maxEntries, 1f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        return size() > maxEntries;
    }
}
