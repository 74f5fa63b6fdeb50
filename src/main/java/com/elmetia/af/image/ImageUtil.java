/*
 * Static bitmap helpers sharing lazily created, bounded thread pools. Decoding works in two
 * passes, a read of the bounds and then a decode at the power-of-two sample from sampleSize, for
 * both files and downloaded bytes; file decodes are then turned by their EXIF orientation. The
 * drawing helpers paint into new ARGB_8888 bitmaps, and loadBitmaps gathers several asynchronous
 * loads into one callback.
 */
package com.elmetia.af.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bitmap helpers of the image engine: the loaders' executors, file-safe cache names, decoding
 * bounded to a size (files and HTTP), JPEG bytes, and the small drawing jobs of the pages
 * (border, round corners, the cropper's frame mask).
 */
public class ImageUtil {

	/**
	 * Slots are indexed by the type passed to getExecutor, so only 0 to 2 are valid; each pool is
	 * created on first request.
	 */
	static ThreadPoolExecutor[] executors = new ThreadPoolExecutor[3];
	static ThreadPoolExecutor defaultExecutor;

	static ThreadPoolExecutor newExecutor(int threads, int queue) {
		// A pool of fixed size with a bounded queue. When the queue is full, the oldest waiting
		// task is dropped without notice to make room for the new one.
		ThreadPoolExecutor e = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queue), new ThreadPoolExecutor.DiscardOldestPolicy());
		// Lets even core threads end after 30 idle seconds, so unused pools hold no threads.
		e.allowCoreThreadTimeOut(true);
		return e;
	}

	/** Background work of the pages and the disk cache's writes. */
	public static synchronized ThreadPoolExecutor getDefaultExecutor() {
		if (defaultExecutor == null) {
			defaultExecutor = newExecutor(2, 128);
		}
		return defaultExecutor;
	}

	/** 0: local files, 1: remote images, 2: writing big images to the disk cache. */
	public static synchronized ThreadPoolExecutor getExecutor(int type) {
		if (executors[type] == null) {
			// Remote images get three threads and the other types one each, all with room for 64
			// queued tasks.
			executors[type] = newExecutor(type == 1 ? 3 : 1, 64);
		}
		return executors[type];
	}

	/** A name for the key that is safe as a file name; long keys are shortened by their hash. */
	public static String sanitize(String key) {
		if (key == null) {
			return null;
		}
		String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 120) {
			// The name becomes the first 80 characters of the cleaned name plus the original key's
			// hash in hex and its length. A 200-character key becomes 80 characters, "_", the
			// hash, then "_200". Keys sharing their first 80 characters stay apart unless both
			// hash and length match.
			name = name.substring(0, 80) + "_" + Integer.toHexString(key.hashCode()) + "_" + key.length();
		}
		return name;
	}

	static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		// Doubles the sample while halving once more still leaves a side at or above its bound,
		// and a bound of 0 is ignored. For 4000 x 3000 with bounds of 1000 x 1000, widths of 2000
		// and then 1000 still reach 1000, while 500 and 375 do not. The result is 4, so the decode
		// is 1000 x 750.
		while ((maxWidth > 0 && width / (sample * 2) >= maxWidth) || (maxHeight > 0 && height / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		return sample;
	}

	/** Decodes the file at about the given bounds (0: no bound), turned as its EXIF says; null if it isn't an image. */
	public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A failed bounds read leaves outWidth or outHeight non-positive, which ends here.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int rotation = readExifRotation(path);
		// The bounds apply before the turn, so a file turned by 90 or 270 degrees comes out with
		// width and height swapped relative to them.
		if (bitmap != null && rotation != 0) {
			android.graphics.Matrix m = new android.graphics.Matrix();
			m.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return bitmap;
	}

	/** The rotation in degrees that the file's EXIF orientation asks for, 0 without one. */
	public static int readExifRotation(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			// An unreadable file gives 0, as do a missing tag and the mirrored orientations, which
			// fall to default.
			return 0;
		}
	}

	/** Downloads and decodes an image; bounded to width x height when sized. Null on any failure. */
	public static Bitmap getBitmapFromUrl(String url, boolean sized, int width, int height) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any final status other than 200 gives null.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// The whole body is buffered because the sized path decodes the same bytes twice, once
			// for the bounds and once for the pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (sized) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static byte[] toJpegBytes(Bitmap bitmap) {
		return toJpegBytes(bitmap, 90);
	}

	public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/** Draws the drawable resource into a width x height bitmap. */
	public static Bitmap drawableToBitmap(Context context, int resId, int width, int height) {
		Drawable d = context.getResources().getDrawable(resId);
		// Sizes below 1 become 1, since a bitmap needs positive dimensions; the drawable is
		// stretched to fill it.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(canvas);
		return bitmap;
	}

	/** The bitmap inside a frame of width px in the colour. */
	public static Bitmap addBorder(Bitmap bitmap, int width, int color) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + width * 2, bitmap.getHeight() + width * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// The whole canvas is filled first and the bitmap is drawn over it at (width, width), so
		// where the bitmap is opaque only the frame shows the colour. A 100 x 50 bitmap with width
		// 4 gives 108 x 58.
		canvas.drawColor(color);
		canvas.drawBitmap(bitmap, width, width, null);
		return out;
	}

	/** The bitmap with its corners rounded by the radius in px. */
	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, out.getWidth(), out.getHeight()), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, which
		// leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/**
	 * The cropper's frame: a width x maskSize bitmap in the colour with a clear hole of the aspect
	 * ratio (width / height), centred and as large as fits, and the hole's rectangle. sampleSize 1
	 * (the avatar) draws the hole as a circle inside its square, 0 keeps it rectangular; shape 0 is
	 * the plain frame.
	 */
	public static Object[] createShapeMask(Context context, int sampleSize, int width, int maskSize, float ratio,
			int shape, int color) {
		// The hole is the largest rectangle of the ratio that fits. Width 1080, maskSize 1920 and
		// ratio 2 give a 1080 x 540 hole with left 0 and top 690.
		int holeWidth = Math.min(width, Math.round(maskSize * ratio));
		int holeHeight = Math.min(maskSize, Math.round(holeWidth / ratio));
		Rect hole = new Rect((width - holeWidth) / 2, (maskSize - holeHeight) / 2, 0, 0);
		hole.right = hole.left + holeWidth;
		hole.bottom = hole.top + holeHeight;
		Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, maskSize), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		canvas.drawColor(color);
		Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// The oval needs both sampleSize 1 and shape 0; any other pair clears a rectangle.
		if (sampleSize == 1 && shape == 0) {
			canvas.drawOval(new RectF(hole), clear);
		} else {
			canvas.drawRect(hole, clear);
		}
		// Index 0 holds the Bitmap, index 1 the Rect.
		return new Object[] { mask, hole };
	}

	/** Loads every url with the engine; onBatchLoaded with the bitmaps in the urls' order, or onBatchFailed if one fails. */
	public static void loadBitmaps(final String[] urls, ImageLoader loader, final BatchImageCallback callback) {
		final Bitmap[] bitmaps = new Bitmap[urls.length];
		// One-element arrays give the anonymous callbacks counters they can share and change,
		// since those callbacks can only capture final locals.
		final int[] left = { urls.length };
		final boolean[] failed = { false };
		if (urls.length == 0) {
			callback.onBatchLoaded(urls, bitmaps);
			return;
		}
		for (int i = 0; i < urls.length; i++) {
			final int index = i;
			loader.loadAsync(urls[i], new BitmapCallback() {
				@Override
				public void onBitmapLoaded(String url, Bitmap bitmap) {
					// Each result goes to its url's index, so the order holds even when loads
					// finish out of order.
					bitmaps[index] = bitmap;
					failed[0] |= bitmap == null;
					// The batch callback runs once, when the last load reports; any null bitmap
					// turns the whole batch into onBatchFailed.
					if (--left[0] == 0) {
						if (failed[0]) {
							callback.onBatchFailed(urls);
						} else {
							callback.onBatchLoaded(urls, bitmaps);
						}
					}
				}
			});
		}
	}
}
