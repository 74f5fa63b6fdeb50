/*
 * Disk cache of bitmaps kept as PNG files named by the sanitized url under getCacheDir.
 * cachedImageNames mirrors those names without ".png" and must be created by init before the other
 * methods run. storeBitmap, loadCachedBitmap and getCachedPath keep the list in step with the
 * disk, dropping names whose file is gone. When storeBitmap finds the list full, trimCache deletes
 * from its front on a background executor. The static context comes from init and is replaced on
 * notification 100.
 */
package com.elmetia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.af.image.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ImageCache {
	public static String	imageRoot					= "/.elmetia/images/";
	public static String	cacheDir					= imageRoot + "image_cache/";

	/**
	 * Reaching this count in storeBitmap starts a trim, though trimCache computes its own count
	 * from a fixed 1000.
	 */
	public static int		maxCacheCount				= 1000;

	public static Context	context;
	/**
	 * Shared across threads; every access after init locks on the list itself.
	 */
	public static ArrayList<String>	cachedImageNames;

	public static void init(Context ctx) {
		context = ctx;
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && (data instanceof com.elmetia.notification.Notification)) {
					Notification notification = (com.elmetia.notification.Notification) data;
					if (notification.notificationId == 100) {
						// firstObject must be a Context; later saves, background stores and
						// lookups use it.
						context = (Context) notification.firstObject;
					}
				}
			}
		}, 100);
		if (imageRoot == null) {
			return;
		}
		cachedImageNames = new ArrayList<String>();

		FileOutputStream fos = null;
		boolean created = false;
		String cache_dir = getCacheDir(ctx);
		File dir = new File(cache_dir);
		if (!dir.exists()) {
			created = dir.mkdirs();
		} else {
			created = true;
			File[] files = dir.listFiles();

			// listFiles gives null for an unreadable directory, and the loop then sees no files.
			for (File file : files != null ? files : new File[0]) {
				String fileName = file.getName();
				if (fileName.endsWith(".png")) {
					cachedImageNames.add(fileName.substring(0, fileName.length() - ".png".length()));
				}
			}
		}

		if (created) { // avoid image broadcast by media scanning
			dir = new File(dir + "/.nomedia");
			if (!dir.exists()) {
				try {
					fos = new FileOutputStream(dir);
					fos.close();
				} catch (Exception e) {
					Logger.error("KTImageCache", "initImageCache failed", e);
				}
			}
		}
	}

	/**
	 * Copies the stream into the cache in 20 KB chunks and returns the file path. It returns null
	 * with no context, when the directory cannot be made, or on a read or write failure, which
	 * also deletes the partial file. The stream is not closed here and the name is not added to
	 * cachedImageNames.
	 */
	public static String saveStream(String url, InputStream inputStream) {
		if (context == null) {
			return null;
		}
		String filePath = null;
		try {
			String fileName = ImageUtil.sanitize(url);
			String cachePath = getCacheDir(context);
			File dir = new File(cachePath);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return null;
				}
			}

			filePath = dir + "/" + fileName + ".png";
			FileOutputStream fos = new FileOutputStream(filePath);
			byte data[] = new byte[20480];
			int count;
			while ((count = inputStream.read(data)) > 0) {
				fos.write(data, 0, count);
			}
			fos.close();
		} catch (Exception e) {
			Logger.error("KTImageCache", "", e);
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
			}
			filePath = null;
		}
		return filePath;
	}

	// stores the bitmap in the disk cache, on an executor when useQueue is set
	public static void cacheBitmapAsync(final String url, final Bitmap bitmap, boolean useQueue) {
		Runtime info = Runtime.getRuntime();
		// Heap headroom plus free space inside the current heap; max 256 MB, total 200 MB and free
		// 10 MB give 66 MB, above the 20 MB floor where caching is skipped.
		long free = (info.maxMemory() - info.totalMemory()) + info.freeMemory();
		if (free / 1024 <= 20 * 1024) {
			return;
		}
		if (useQueue) {
			int dstSize = Math.max(bitmap.getHeight(), bitmap.getWidth());
			// Non-http urls and bitmaps whose longer side is under 800 use the default executor,
			// large http images use executor 2; each runnable reads the static context when it
			// runs.
			if (!url.startsWith("http") || dstSize < 800) {
				try {
					ImageUtil.getDefaultExecutor().execute(new Runnable() {
						@Override
						public void run() {
							storeBitmap(context, url, bitmap);
						}
					});
				} catch (Exception e) {
					Logger.error("KTImageCache", "", e);
				}

			} else {
				try {
					ImageUtil.getExecutor(2).execute(new Runnable() {
						@Override
						public void run() {
							storeBitmap(context, url, bitmap);
						}
					});
				} catch (Exception e) {
					Logger.error("KTImageCache", "", e);
				}

			}
		} else {
			storeBitmap(context, url, bitmap);
		}

	}

	/**
	 * Names are copied under the lock so the deletions run without holding it.
	 */
	public static void trimCache(Context context) {
		final ArrayList<String> names = new ArrayList<String>();
		synchronized (cachedImageNames) {
			names.addAll(cachedImageNames);
		}
		try {
			ImageUtil.getDefaultExecutor().execute(new Runnable() {
				@Override
				public void run() {
					int delete_count = names.size() - 1000;
					// At least 200 go: 1000 names give max(200, 0) = 200 and 1500 give 500. Names
					// leave the list even when the file was already gone or would not delete.
					delete_count = Math.max(200, delete_count);

					ArrayList<String> deleted_files = new ArrayList<String>();
					for (int i = 0; i < delete_count; ++i) {
						String file_name = names.get(i);
						String cache_dir = getCacheDir(context);
						String absolutePath = cache_dir + file_name + ".png";
						File file_to_delete = new File(absolutePath);
						if (file_to_delete.exists()) {
							if (file_to_delete.delete() && Logger.loggable) {
								Logger.verbose("KTImageCache", "deleted cached file: " + absolutePath);
							}
						}

						deleted_files.add(file_name);
					}

					synchronized (cachedImageNames) {
						for (String deleted_file_name : deleted_files) {
							cachedImageNames.remove(deleted_file_name);
						}
					}
				}

			});
		} catch (Exception e) {
			Logger.error("KTImageCache", "", e);
		}

	}

	/**
	 * Synchronized on the class. A name already listed returns without rewriting. A new name is
	 * reserved in the list before its file is written. Exceptions are discarded.
	 */
	public synchronized static void storeBitmap(Context context, String url, Bitmap bitmap) {

		if (imageRoot == null) {
			return;
		}

		try {

			Logger.verbose("KTImageCache", "cacheImage,url->" + url);
			String fileName = ImageUtil.sanitize(url);
			Logger.verbose("KTImageCache", "cacheImage,fileName->" + fileName);

			synchronized (cachedImageNames) {
				if (cachedImageNames.contains(fileName)) {
					return;
				}

				if (cachedImageNames.size() >= maxCacheCount) {
					// The trim is asynchronous, so the list can pass maxCacheCount until it
					// finishes.
					trimCache(context);
				}

				cachedImageNames.add(fileName);
			}

			FileOutputStream fos;

			String cachePath = getCacheDir(context);
			File dir = new File(cachePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			cachePath = dir + "/" + fileName + ".png";
			fos = new FileOutputStream(cachePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns null when imageRoot is null, the file is missing or decoding fails; the name list is
	 * corrected to match the disk either way.
	 */
	public static Bitmap loadCachedBitmap(String url, int maxSize, int maxHeight) {
		Logger.verbose("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + maxSize + ",maxH->" + maxHeight);

		if (imageRoot == null) {
			return null;
		}
		String fileName = ImageUtil.sanitize(url);
		Logger.verbose("KTImageCache", "loadCachedImage,fileName->" + fileName);

		Bitmap bitmap = null;
		File file;
		try {
			// read from the directory that storeBitmap writes to
			file = new File(getCacheDir(context) + fileName + ".png");

			if (!file.exists()) {
				synchronized (cachedImageNames) {
					cachedImageNames.remove(fileName);
				}
			} else {
				synchronized (cachedImageNames) {
					if (!cachedImageNames.contains(fileName)) {
						cachedImageNames.add(fileName);

					}
				}

				bitmap = ImageUtil.optimizeBitmap(file.toString(), maxSize, maxHeight);
			}
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * Returns an empty string, not null, for an unlisted url or a listed one whose file is gone;
	 * an unlisted file on disk is not found.
	 */
	public synchronized static String getCachedPath(String url) {
		synchronized (cachedImageNames) {
			String fileName = ImageUtil.sanitize(url);
			String cachedPath = "";
			if (imageRoot != null) {
				if (cachedImageNames != null) {
					if (cachedImageNames.contains(fileName)) {
						try {
							File file = null;
							String cachePath = getCacheDir(context);
							file = new File(cachePath + fileName + ".png");
							if (!file.exists()) {
								cachedImageNames.remove(fileName);
							} else {
								cachedPath = file.toString();
							}
						} catch (Exception e) {
							Logger.error("KTImageCache", "isImageCached failed", e);
						}
					}
				}
			}
			return cachedPath;
		}
	}

	public static String getCacheDir(Context ctx) {
		File rootDir;
		// External storage when writable, otherwise internal files; imageRoot starts with "/", so
		// the result is root + "/.elmetia/images/image_cache/".
		if (DeviceUtils.isExternalStorageWritable(ctx))
			rootDir = Environment.getExternalStorageDirectory();
		else
			rootDir = ctx.getFilesDir();

		return rootDir + cacheDir;
	}
}
