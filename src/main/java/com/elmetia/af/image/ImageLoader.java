/*
 * Loads bitmaps off the main thread and reports them on it. loadAsync and loadAsyncSized build a
 * RequestKey. enqueueRequest either attaches the callback to a queued LoadTask with an equal key
 * or submits a new task to an ImageUtil executor. The task runs loadBitmap on a worker thread,
 * which tries the memory BitmapCache, then ImageCache, then a video thumbnail or local decode,
 * then a network fetch. It then posts a LoadResult to the shared static mainHandler, whose
 * ON_LOADED case calls every callback once and clears the list.
 */
package com.elmetia.af.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elmetia.image.ImageCache;
import com.elmetia.util.Logger;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ImageLoader {

	/**
	 * Identity of a request: it is equal to another when url, both sizes and the sized flag all
	 * match, and equal keys are merged into one task.
	 */
	public static class RequestKey {

		public String url;
		public int width;
		public int height;

		public boolean sized;

		@Override
		public boolean equals(Object o) {

			if (o == this) {
				return true;
			}

			if (o instanceof RequestKey) {
				RequestKey key = (RequestKey) o;
				if (TextUtils.equals(url, key.url) && height == key.height && width == key.width && sized == key.sized) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

		/**
		 * Builds the cache key: the bare url, or the url with the size appended when sized. For
		 * example, a.jpg at 200x100 gives a.jpg_200x100. An empty url gives null.
		 */
		public String buildKey() {
			if (!TextUtils.isEmpty(url)) {
				if (sized) {
					return url + "_" + width + "x" + height;
				} else {
					return url;
				}
			} else {
				return null;
			}
		}
	}

	public boolean cancelled;

	public int defaultWidth;
	public int defaultHeight;

	public void setDefaultSize(int width, int height) {
		defaultWidth = width;
		defaultHeight = height;
	}

	public BitmapCache cache;

	public void setCache(BitmapCache cache) {
		this.cache = cache;
	}

	public static interface KeyResolver {
		public String resolve(String key);
	}

	public static interface BitmapProcessor {
		public Bitmap process(String url, Bitmap bitmap);
	}

	public BitmapProcessor processor;

	/**
	 * Static, so one resolver rewrites urls for every loader unless that loader sets skipResolver.
	 */
	public static KeyResolver pathResolver;

	public static void setPathResolver(KeyResolver pathResolver) {
		ImageLoader.pathResolver = pathResolver;
	}

	public boolean skipResolver;

	public void setSkipResolver(boolean skip) {
		skipResolver = skip;
	}

	/**
	 * Runs on a worker thread. The resolved url picks the source, while every cache uses the key
	 * built from the unresolved request. The processor runs only on freshly loaded bitmaps, after
	 * they are cached, so caches hold unprocessed bitmaps and a memory hit is returned as stored.
	 */
	public Bitmap loadBitmap(RequestKey key) {

		String url = key.url;
		int width = key.width;
		int height = key.height;

		if (pathResolver != null && !skipResolver) {
			url = pathResolver.resolve(url);
		}

		// A resolver may return null to reject the url.
		if (url == null)
			return null;

		// find in memory
		Bitmap bitmap = getCachedBitmap(key.buildKey());
		if (bitmap != null)
			return bitmap;

		// Sanitized name used for the memory cache; getCachedBitmap sanitizes the same way, so
		// stores and lookups match.
		String keyName = ImageUtil.sanitize(key.buildKey());

		// ImageCache receives the raw built key, not the sanitized one.
		bitmap = ImageCache.loadCachedBitmap(key.buildKey(), width, height);
		if (bitmap != null) {
			if (cache != null) {
				cache.put(keyName, bitmap);
			}
			if (processor != null) {
				bitmap = processor.process(url, bitmap);
			}
			return bitmap;
		}

		// A videothumbnail: prefix names a local video path; for example,
		// videothumbnail:/sdcard/a.mp4 reads /sdcard/a.mp4 as a MINI_KIND thumbnail.
		if (url.startsWith("videothumbnail:")) {
			bitmap = ThumbnailUtils.createVideoThumbnail(url.substring("videothumbnail:".length()),
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (bitmap != null) {
				if (cache != null) {
					cache.put(keyName, bitmap);
				}
				if (processor != null) {
					bitmap = processor.process(url, bitmap);
				}
				return bitmap;
			}
		} else if (!url.startsWith("http")) {
			// Anything not starting with http is treated as a local path and decoded at the
			// requested size.
			bitmap = ImageUtil.optimizeBitmap(url, width, height);
			if (bitmap != null) {
				if (cache != null) {
					cache.put(keyName, bitmap);
				}
				if (processor != null) {
					bitmap = processor.process(url, bitmap);
				}
				return bitmap;
			}
		}

		// Fetches by the unresolved key.url. A local source that failed to decode also reaches
		// this step when decodeFallback is on. A fetched bitmap is also written to ImageCache
		// asynchronously.
		if (decodeFallback) {
			bitmap = ImageUtil.getBitmapFromUrl(key.url, key.sized, width, height);
			if (bitmap != null) {
				if (cache != null) {
					cache.put(keyName, bitmap);
				}
				ImageCache.cacheBitmapAsync(key.buildKey(), bitmap, true);
				if (processor != null) {
					bitmap = processor.process(url, bitmap);
				}
				return bitmap;
			}
		}

		return null;
	}

	/**
	 * Callers pass the built key. A null or empty sanitized name, or a missing cache, returns
	 * null.
	 */
	public Bitmap getCachedBitmap(String url) {
		String keyName = ImageUtil.sanitize(url);
		if (!TextUtils.isEmpty(keyName) && cache != null) {
			Bitmap bitmap = cache.get(keyName);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}

	public synchronized void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Sets cancelled so that later enqueueRequest calls return 0, wakes any thread waiting on this
	 * loader, and destroys the cache.
	 */
	public synchronized void destroy() {
		cancelled = true;
		notifyAll();
		if (cache != null) {
			cache.destroy();
			cache = null;
		}
	}

	/**
	 * Removes only a task still waiting in executor 1, the one enqueueRequest uses for http urls;
	 * a running or local task is unaffected.
	 */
	public synchronized void cancelTask(long id) {
		Logger.verbose("", "CanceledTask,id=" + id);
		ThreadPoolExecutor executor = ImageUtil.getExecutor(1);
		ArrayBlockingQueue<Runnable> runnables = (ArrayBlockingQueue<Runnable>) executor.getQueue();
		boolean cancelled = false;

		for (Runnable runnable : runnables) {
			LoadTask task = (LoadTask) runnable;
			if (task.taskId == id) {
				executor.remove(task);
				Logger.verbose("", "CanceledTask,cancel=" + id);
				cancelled = true;
				break;
			}
		}
		if (!cancelled) {
			Logger.verbose("", "CanceledTask,not found");
		}
	}

	/**
	 * Returns the task id, or 0 when destroyed or on any exception. Ids are the creation time in
	 * milliseconds.
	 */
	public synchronized long enqueueRequest(RequestKey key, BitmapCallback cb) {
		if (cancelled) {
			return 0;
		}
		try {
			// a missing url still goes to a task, which answers it with no bitmap
			boolean isRemote = key.url != null && key.url.startsWith("http");
			ThreadPoolExecutor executor = ImageUtil.getExecutor(isRemote ? 1 : 0);
			ArrayBlockingQueue<Runnable> runnables = (ArrayBlockingQueue<Runnable>) executor.getQueue();
			// Deduplicates: a queued task with an equal key gains this callback, so one load
			// answers both. Tasks already running are no longer in the queue and are not matched.
			for (Runnable runnable : runnables) {
				LoadTask task = (LoadTask) runnable;
				if (task.request.equals(key)) {
					task.callbacks.add(cb);
					return task.taskId;
				}
			}

			LoadTask task = new LoadTask();
			task.request = key;
			task.callbacks.add(cb);
			task.taskId = System.currentTimeMillis();
			executor.execute(task);

			return task.taskId;
		} catch (Exception e) {
		}

		return 0;
	}

	public boolean decodeFallback = true;

	/**
	 * Worker job whose callbacks vector is shared with its LoadResult; enqueueRequest can add to
	 * it while the task is still queued.
	 */
	class LoadTask implements Runnable {

		public long taskId;
		public RequestKey request;
		public Vector<BitmapCallback> callbacks = new Vector<BitmapCallback>();

		@Override
		public void run() {
			String url = request.url;
			LoadResult result = new LoadResult();
			result.callbacks = callbacks;
			result.key = url;
			// ON_BEGIN_LOAD is posted before loading, but its handler does not call the callbacks.
			mainHandler.obtainMessage(ON_BEGIN_LOAD, result).sendToTarget();
			// Null or blank urls skip loading and are answered with a null bitmap.
			result.bitmap = url == null ? null : (url.trim().length() == 0 ? null : loadBitmap(request));
			mainHandler.obtainMessage(ON_LOADED, result).sendToTarget();
			// The result keeps the vector, and the task drops its own reference.
			callbacks = null;
		}
	}

	/**
	 * 异步加载一张图片
	 */
	public long loadAsync(String url, BitmapCallback callback) {
		// Uses the sizes from setDefaultSize, which are 0 if it was never called.
		return loadAsyncSized(url, defaultWidth, defaultHeight, callback);
	}

	/**
	 * 异步加载一张图片
	 */
	public long loadAsyncSized(String url, int width, int height, BitmapCallback callback) {
		// sized stays false, so the cache key is the bare url even though the sizes still drive
		// decoding.
		RequestKey request = new RequestKey();
		request.url = url;
		request.width = width;
		request.height = height;
		return submitRequest(request, callback);
	}

	public long submitRequest(RequestKey request, BitmapCallback callback) {
		return enqueueRequest(request, callback);
	}

	public class LoadResult {
		public String key;
		public Bitmap bitmap;
		public Vector<BitmapCallback> callbacks;
	}

	private static final int ON_BEGIN_LOAD = 0x01;
	private static final int ON_LOADED = 0x02;
	/**
	 * Static and created by the first constructor. It is bound to the main looper, so callbacks
	 * from every loader run on the UI thread.
	 */
	public static Handler mainHandler;

	public ImageLoader() {

		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {

					if (msg.obj == null)
						return false;
					switch (msg.what) {
					case ON_BEGIN_LOAD:
						LoadResult result = (LoadResult) msg.obj;
						if (result.callbacks != null) {
							for (BitmapCallback callback : result.callbacks) {
							}
						}
						break;
					case ON_LOADED:
						result = (LoadResult) msg.obj;
						if (result.callbacks != null) {
							for (BitmapCallback callback : result.callbacks) {
								callback.onBitmapLoaded(result.key, result.bitmap);
							}
							// Clearing after delivery means each callback runs once. Returning
							// false lets the Handler's own handleMessage see the message as well.
							result.callbacks.clear();
							result.callbacks = null;
						}
						break;
					}
					return false;
				}
			});
		}
	}
}
