/*
 * Removes cached answers whose url starts with the given prefix by forwarding it to NetCache; a
 * null prefix does nothing.
 */
package com.elmetia.cache;

/** Drops the cached answers of a list (the urls starting with the prefix), so it is fetched again. */
public class CacheCleaner {
	public static void clear(String urlPrefix) {
		if (urlPrefix != null) NetCache.removeByPrefix(urlPrefix);
	}
}
