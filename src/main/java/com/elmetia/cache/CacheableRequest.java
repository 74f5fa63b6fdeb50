package com.elmetia.cache;

/**
 * Caching applies only after setExpireTime. expireTime is a duration in milliseconds from the time
 * of storing.
 */
public class CacheableRequest extends Request {

	public boolean expireTimeSet;

	public long expireTime;

	public boolean clearCache;
	public boolean useStaleCache;

	/**
	 * Cache flag bits; with bit 2 set an expired cache entry may still be
	 * returned.
	 */
	public int cacheFlags;

	public boolean loadedFromCache;

	public void setExpireTime(final long expireTime) {
		this.expireTimeSet = true;
		this.expireTime = expireTime;
	}

	/**
	 * Flags are only ever added here. Bit 1 limits storing to modified responses.
	 */
	public void addFlags(final int flags) {
		this.cacheFlags |= flags;
	}
}
