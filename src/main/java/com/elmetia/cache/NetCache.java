/*
 * Two-level response cache: a synchronized map kept in least-to-most-recently-used order and
 * pruned at 16 entries, backed by a SQLite table that one worker thread reads and writes.
 * interceptRequest answers a request from cached bytes, memory first then disk, or returns null;
 * onResponse stores bodies of modified responses for requests that set an expire time. Pruning
 * drops entries that already have a disk copy, then moves the oldest half to the database. All
 * state is static, so every instance shares one map and one backend.
 */
package com.elmetia.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.elmetia.util.Logger;

class NetCache implements RequestInterceptor, ResponseHandler2 {
	/**
	 * Starts at 0, so the first intercepted request always runs the expiry sweep.
	 */
	public static long lastPruneTime;
	/**
	 * getEntry re-inserts on each hit, so iteration runs from least to most recently used;
	 * iterating its keys needs a synchronized (memoryCache) block.
	 */
	public static Map<String, CacheEntry> memoryCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>());
	public static StoreBackend backend;

	public static List<String> ignoredKeyParams = Arrays.asList(new String[] { "s_s" });
	/**
	 * Size that triggers pruning; half of it, 8, is moved to disk per prune.
	 */
	private static final int CACHE_MEMSIZE = 16;

	/**
	 * Compared with millisecond times, so this is 60,000,000 ms, or 1000 minutes, between sweeps.
	 */
	private static final long CHECK_EXPIRE_THRESHOLD_TIME = 60 * 1000000;

	static {
		backend = new DbStore();
	}

	public NetCache() {
	}

	/**
	 * Example: 16 entries with 3 evictable drops those 3 and stops at 13; with none evictable, the
	 * 8 oldest are marked, removed and handed to persistEntries, leaving 8.
	 */
	public void pruneMemory() {
		if (memoryCache.size() >= CACHE_MEMSIZE) {
			// drop entries that are already stored in the database
			ArrayList<String> needRemove = new ArrayList<String>();
			// Keys are gathered under the lock and removed afterwards, since removing during
			// keySet iteration throws ConcurrentModificationException.
			synchronized (memoryCache) {
				for (final String key : memoryCache.keySet()) {
					final CacheEntry entry = memoryCache.get(key);
					if (entry.evictable) {
						needRemove.add(key);
					}
				}
			}

			if (!needRemove.isEmpty()) {
				for (final String key : needRemove) {
					memoryCache.remove(key);
				}
			}
			needRemove.clear();

			// check size again
			if (memoryCache.size() < CACHE_MEMSIZE) {
				return;
			}

			// evict the least recently used half and persist it to the database
			final ArrayList<CacheEntry> entriesToCache = new ArrayList<CacheEntry>();
			synchronized (memoryCache) {
				final Iterator<String> it = memoryCache.keySet().iterator();
				int cursor = 0;
				// cursor++ < 8 admits 8 keys, taken from the head, the least recently used end.
				while (it.hasNext() && cursor++ < CACHE_MEMSIZE / 2) {
					final String key = it.next();
					final CacheEntry entry = memoryCache.get(key);
					entriesToCache.add(entry);
					entry.evictable = true;
					needRemove.add(key);
				}
			}
			if (!needRemove.isEmpty()) {
				for (final String key : needRemove) {
					memoryCache.remove(key);
				}
			}

			// Writing happens later on the worker; if all these entries have expired, nothing is
			// queued.
			persistEntries(entriesToCache);
		}
	}

	/**
	 * expireTime is a lifetime, not a timestamp: 60000 expires the entry one minute from now. A
	 * live in-memory entry for the key is reused; evictable is cleared because the new bytes have
	 * no disk copy yet.
	 */
	public boolean putBytes(final String key, final byte[] data, final long expireTime) {
		if (key == null || data == null) {
			return false;
		}
		CacheEntry entry = getEntry(key, false, null);
		if (entry == null) {
			entry = new CacheEntry();
		}
		entry.data = data;
		entry.key = key;
		entry.expireTime = System.currentTimeMillis() + expireTime;
		entry.evictable = false;
		return putEntry(entry);
	}

	/**
	 * Pruning first keeps the new entry out of this round's eviction.
	 */
	public boolean putEntry(final CacheEntry entry) {
		if (entry != null) {
			pruneMemory();
			memoryCache.put(entry.key, entry);
			Logger.verbose("NetCache", "[NETCACHE-MEM-INSERT]key=" + entry.key);
			return true;
		}
		return false;
	}

	public static synchronized boolean removeByPrefix(String key) {
		// for elements in memory
		if (!key.endsWith("?")) {
			key += "?";
		}
		final ArrayList<String> needRemove = new ArrayList<String>();
		synchronized (memoryCache) {
			for (final String k : memoryCache.keySet()) {
				if (k.startsWith(key)) {
					needRemove.add(k);
				}
			}
		}
		if (!needRemove.isEmpty()) {
			for (final String k : needRemove) {
				memoryCache.remove(k);
				Logger.verbose("NetCache", "[NETCACHE-MEM-REMOVE]key=" + key);
			}
		}
		// for elements in disk db
		return backend.removeByUrlPrefix(key);
	}

	/**
	 * Returns false when memory is empty or every entry has expired.
	 */
	public static boolean flushToDisk() {
		return backend.saveEntries(memoryCache.values());
	}

	/**
	 * The memory sweep runs on the calling thread and the database delete on the worker thread.
	 */
	public static boolean clearExpired() {
		if (!memoryCache.isEmpty()) {
			final ArrayList<String> needRemove = new ArrayList<String>();
			synchronized (memoryCache) {
				for (final String k : memoryCache.keySet()) {
					final CacheEntry entry = memoryCache.get(k);
					if (entry.isExpired()) {
						needRemove.add(k);
					}
				}
			}
			if (!needRemove.isEmpty()) {
				for (final String k : needRemove) {
					memoryCache.remove(k);
				}
				Logger.verbose("NetCache", "[NETCACHE-MEM-CLEAR-EXPIRED]items=" + needRemove.size());
			}
		}

		return backend.deleteExpired();
	}

	public static boolean clearDisk() {
		return backend.clearAll();
	}

	public boolean persistEntries(final ArrayList<CacheEntry> entries) {
		return backend.saveEntries(entries);
	}

	public CacheEntry loadFromDisk(final String key, final CacheableRequest request) {
		return backend.loadEntry(key, request);
	}

	/**
	 * An expired memory hit is always removed but still returned when the request has cache flag
	 * bit 2; otherwise lookup falls through to the database if loadFromDbIfNot. A database hit is
	 * marked evictable, since it is already on disk, and inserted without pruning.
	 */
	public CacheEntry getEntry(final String key, final boolean loadFromDbIfNot, final CacheableRequest request) {
		if (key != null) {
			final CacheEntry entry = memoryCache.get(key);
			if (entry != null) {
				if (!entry.isExpired()) {
					memoryCache.remove(key);
					memoryCache.put(key, entry); // explicitly remove to move to
													// tail of LinkedHashMap
					Logger.verbose("NetCache", "[NETCACHE-MEM-GET]key=" + key);
					return entry;
				}
				memoryCache.remove(key);
				Logger.verbose("NetCache", "[NETCACHE-MEM-CLEAR-EXPIRED]key=" + key);

				if (request != null && ((request.cacheFlags & 2) != 0)) {
					return entry;
				}
			}

			if (loadFromDbIfNot) {
				final CacheEntry dbEntry = loadFromDisk(key, request);
				if (dbEntry != null) {
					dbEntry.evictable = true;
					memoryCache.put(key, dbEntry);
					return dbEntry;
				}
			}
		}
		return null;
	}

	@Override
	public void onResponse(final Request request, final Response response, final Object userData, final boolean modified,
			final Object listener, final Object listener1) {
		// Only successful responses with a body are stored, and only for requests that asked for
		// caching and were not served from cache.
		if (modified && response != null && response.data != null && request instanceof CacheableRequest) {
			final CacheableRequest cacheableRequest = (CacheableRequest) request;

			if (!cacheableRequest.expireTimeSet || cacheableRequest.loadedFromCache) {
				return;
			}

			final boolean requireModified = ((cacheableRequest.cacheFlags & 1) != 0);
			if (requireModified && !modified) {
				return;
			}
			// putBytes adds the lifetime to the current time; the key is the same one
			// interceptRequest looks up.
			putBytes(NetCache.cacheKeyOf(request), response.data, cacheableRequest.expireTime);
			NetLog.logRequest(cacheableRequest, "savedResponseToCache");
		}
	}

	@Override
	public Response interceptRequest(final Request request) {
		// check expire
		final long now = System.currentTimeMillis();
		// lastPruneTime is static, so the throttle is shared by every instance.
		if (now > lastPruneTime + CHECK_EXPIRE_THRESHOLD_TIME) {
			lastPruneTime = now;
			NetCache.clearExpired();
		}

		if (request instanceof CacheableRequest) {

			final CacheableRequest cacheableRequest = (CacheableRequest) request;

			// request didn't ask for caching
			if (!cacheableRequest.expireTimeSet) {
				return null;
			}

			// Prefix removal uses request.url, not the cache key, and the lookup below is then
			// skipped, so null is returned.
			if (cacheableRequest.clearCache) {
				cacheableRequest.loadedFromCache = false;
				NetCache.removeByPrefix(request.url);
			}

			// Read here only to flag, via useStaleCache, an expired entry returned under bit 2.
			final boolean cacheWhenNetworkError = ((cacheableRequest.cacheFlags & 2) != 0);

			// check cache
			if (cacheableRequest.expireTimeSet && !cacheableRequest.clearCache) {
				final CacheEntry entry = getEntry(NetCache.cacheKeyOf(request), true, cacheableRequest);
				if (entry != null) {
					final Response response = new Response();
					response.data = entry.data;

					NetLog.logRequest(cacheableRequest, "loadResonseFromCache");
					cacheableRequest.loadedFromCache = true;
					if (entry.isExpired() && cacheWhenNetworkError) {
						cacheableRequest.useStaleCache = true;
					}
					return response;
				}
			}

		}

		return null;
	}

	/**
	 * A null request gives a null key, which getEntry and putBytes both reject.
	 */
	public static String cacheKeyOf(final Request request) {
		return request != null ? request.buildUrl(ignoredKeyParams) : null;
	}

	/**
	 * done is volatile and written after value, so once loadEntry sees done it also sees value.
	 */
	static class ResultHolder {
		volatile boolean done;
		Object value;
	}

	/**
	 * evictable means a disk copy exists or was handed to the database; pruneMemory drops those
	 * first.
	 */
	static class CacheEntry {
		String key;
		byte[] data;
		long expireTime;
		boolean evictable;

		/**
		 * Returns null when the key or the data is missing.
		 */
		ContentValues toContentValues() {
			final ContentValues values;
			if (data != null && !TextUtils.isEmpty(key)) {
				values = new ContentValues();
				values.put("url", key);
				values.put("expire_time", expireTime);
				values.put("data", data);
			} else {
				values = null;
			}
			return values;
		}

		/**
		 * Strict comparison: an entry is still live at exactly its expire time, matching the
		 * database's expire_time<now delete.
		 */
		boolean isExpired() {
			return System.currentTimeMillis() > expireTime;
		}
	}

	/**
	 * In DbStore only loadEntry waits for a result; the other calls return once their work is
	 * queued.
	 */
	static interface StoreBackend {
		boolean saveEntries(Collection<CacheEntry> entries);

		CacheEntry loadEntry(String url, CacheableRequest request);

		boolean clearAll();

		boolean removeByUrlPrefix(String urlPrefix);

		boolean deleteExpired();

	}

	/**
	 * All database work runs on one worker with a 200-slot queue. When the
	 * queue is full, execute throws RejectedExecutionException.
	 */
	static class DbStore implements StoreBackend {
		public ExecutorService executor;

		public synchronized ExecutorService getExecutor() {
			if (executor == null) {
				executor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(200));
			}
			return executor;
		}

		@Override
		public synchronized boolean saveEntries(final Collection<CacheEntry> entries) {
			if (entries == null || entries.isEmpty()) {
				return false;
			}

			// check expired now to reduce thread pool request
			int count = 0;
			// Counting live entries first avoids queuing an empty write; the collection is read
			// again on the worker, so callers must not change it after this call.
			for (final CacheEntry entry : entries) {
				if (!entry.isExpired()) {
					count++;
				}
			}

			if (count == 0) {
				return false;
			}

			// then schedule execution
			final ExecutorService executor = getExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					writeEntries(entries);
				}
			});
			return true;
		}

		/**
		 * Runs on the worker in one transaction: each live entry is updated if a row with its url
		 * exists, inserted otherwise; entries lacking key or data yield null values and are
		 * skipped. Expiry is checked again since time passes in the queue.
		 */
		public boolean writeEntries(final Collection<CacheEntry> entries) {
			if (entries == null || entries.isEmpty()) {
				return false;
			}
			final Context context = ContextHolder.getContext();
			if (context != null) {
				final SQLiteDatabase db = CacheDbHelper.getInstance(context).getWritableDatabase();

				if (db != null) {
					int added = 0;
					int updated = 0;
					db.beginTransaction();
					for (final CacheEntry entry : entries) {
						if (entry.isExpired()) {
							continue;
						}

						boolean exists = false;
						final String key = entry.key;
						final Cursor cursor = db.query("cache", null, "url=?", new String[] { key }, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								exists = true;
							}
						}
						cursor.close();
						final ContentValues values = entry.toContentValues();
						if (values != null) {
							if (exists) {
								updated++;
								db.update("cache", values, "url=?", new String[] { key });
							} else {
								added++;
								db.insert("cache", null, values);
							}
						}
					}
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();

					Logger.verbose("NetCache", "[NETCACHE-DBSAVE]inserted=" + added + ",updated=" + updated);
					return true;
				}
			}
			return false;
		}

		/**
		 * Queues readEntry and polls every 2 ms, blocking the caller. With one thread and a FIFO
		 * queue, writes and deletes queued earlier finish first, so the read sees them; the method
		 * lock also holds off other synchronized DbStore calls meanwhile.
		 */
		@Override
		public synchronized CacheEntry loadEntry(final String url, final CacheableRequest request) {
			final ExecutorService es = getExecutor();
			final ResultHolder resultHolder = new ResultHolder();
			es.execute(new Runnable() {
				@Override
				public void run() {
					try {
						resultHolder.value = readEntry(url, request);
					} finally {
						resultHolder.done = true;
					}
				}
			});

			while (!resultHolder.done) {
				try {
					Thread.sleep(2);
				} catch (final Exception e) {
					Logger.error("NetCache", "", e);
				}
			}
			return (CacheEntry) resultHolder.value;
		}

		/**
		 * Expired rows are deleted as read; the entry is returned only when the request has cache
		 * flag bit 2. Example: a row expired one second ago gives null with flags 0, or the entry
		 * with flags 2; the row is deleted either way.
		 */
		public CacheEntry readEntry(final String url, final CacheableRequest request) {
			CacheEntry entry = null;
			if (url != null) {
				final Context context = ContextHolder.getContext();
				if (context != null) {
					final SQLiteDatabase db = CacheDbHelper.getInstance(context).getReadableDatabase();
					if (db != null) {
						db.beginTransaction();
						final Cursor cursor = db.query("cache", null, "url=?", new String[] { url }, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								entry = new CacheEntry();
								entry.key = cursor.getString(cursor.getColumnIndex("url"));
								entry.expireTime = cursor.getLong(cursor.getColumnIndex("expire_time"));
								entry.data = cursor.getBlob(cursor.getColumnIndex("data"));
							}

							boolean releaseData = false;
							if (entry != null) {
								if (entry.isExpired()) {
									db.delete("cache", "url=?", new String[] { url });
									releaseData = !((request != null) && ((request.cacheFlags & 2) != 0));
								}
								if (releaseData) {
									entry = null;
								}
							}
							cursor.close();
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
						}
					}
				}
			}
			return entry;
		}

		/**
		 * True means the delete was queued, not that it ran; removeByUrlPrefix and deleteExpired
		 * behave the same way.
		 */
		@Override
		public synchronized boolean clearAll() {
			final ExecutorService executor = getExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					deleteAllRows();
				}
			});
			return true;
		}

		@Override
		public boolean removeByUrlPrefix(final String urlPrefix) {
			final ExecutorService executor = getExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					deleteByUrlPrefix(urlPrefix);
				}
			});
			return true;
		}

		@Override
		public boolean deleteExpired() {
			final ExecutorService executor = getExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					deleteExpiredRows();
				}
			});
			return true;
		}

		private boolean deleteExpiredRows() {
			final Context context = ContextHolder.getContext();
			if (context != null) {
				final SQLiteDatabase db = CacheDbHelper.getInstance(context).getWritableDatabase();
				db.beginTransaction();
				// Same strict comparison as isExpired, so a row whose expire_time equals now is
				// kept.
				final int count = db.delete("cache", "expire_time<?", new String[] { String.valueOf(System.currentTimeMillis()) });
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				Logger.verbose("NetCache", "[NETCACHE-DB-CLEAER-EXPIRED]deleted=" + count);
				return true;
			}
			return false;
		}

		public boolean deleteByUrlPrefix(final String urlPrefix) {
			final Context context = ContextHolder.getContext();
			if (context != null) {
				final SQLiteDatabase db = CacheDbHelper.getInstance(context).getWritableDatabase();
				db.beginTransaction();
				int deleted = 0;
				// LIKE treats '%' and '_' in the prefix as wildcards and, in SQLite by default,
				// ignores ASCII case, unlike the startsWith check on memory keys.
				deleted = db.delete("cache", "url LIKE ?", new String[] { urlPrefix + "%" });
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				Logger.verbose("NetCache", "[NETCACHE-DB-DELETE]deleted=" + deleted + ",url=" + urlPrefix);
				return true;
			}
			return false;
		}

		public synchronized boolean deleteAllRows() {
			final Context context = ContextHolder.getContext();
			if (context != null) {
				final SQLiteDatabase db = CacheDbHelper.getInstance(context).getWritableDatabase();
				db.beginTransaction();
				int deleted = 0;
				deleted = db.delete("cache", null, null);
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				Logger.verbose("NetCache", "[NETCACHE-DB-DELETE-ALL]deleted=" + deleted);
				return true;
			}
			return false;
		}
	}
}
