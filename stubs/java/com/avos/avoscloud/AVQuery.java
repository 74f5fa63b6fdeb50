/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement (see AVCloudStore): a query on one class's stored objects.
 * The store is always reachable, so no result is ever answered from a cache; the cache settings
 * are kept and clearAllCachedResults has nothing to clear.
 */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {

	public enum CachePolicy {
		IGNORE_CACHE, CACHE_ONLY, NETWORK_ONLY, CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
	}

	private final String className;
	private final Map<String, Object> equal = new HashMap<String, Object>();
	private final Map<String, Collection<?>> containedIn = new HashMap<String, Collection<?>>();
	private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;
	private long maxCacheAge;

	public AVQuery(String className) {
		this.className = className;
	}

	public static <T extends AVObject> AVQuery<T> getQuery(String className) {
		return new AVQuery<T>(className);
	}

	public void setCachePolicy(CachePolicy policy) {
		cachePolicy = policy;
	}

	public void setMaxCacheAge(long maxAgeInMillis) {
		maxCacheAge = maxAgeInMillis;
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		equal.put(key, value);
		return this;
	}

	public AVQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		containedIn.put(key, new ArrayList<Object>(values));
		return this;
	}

	/** The stand-in always includes the objects that the results point to. */
	public AVQuery<T> include(String key) {
		return this;
	}

	@SuppressWarnings("unchecked")
	public void findInBackground(final FindCallback<T> callback) {
		// The result class comes from the callback's type argument or an earlier registration,
		// whereas LeanCloud uses subclasses registered with AVObject.registerSubclass.
		final Class<? extends AVObject> cls = AVCloudStore.typeArgument(callback);
		AVCloudStore.register(className, cls);
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				List<T> results = (List<T>) (List<?>) AVCloudStore.find(className, cls, equal, containedIn);
				callback.done(results, null);
			}
		});
	}

	public static void clearAllCachedResults() {
	}
}
