package com.elmetia.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.af.image.BitmapCallback;
import com.elmetia.sdk.R;

/**
 * Binds images to views through the image engine (com.elmetia.af.image.ImageLoader, its memory
 * and disk caches): a view's tag kt_tag holds the url bound to it, so a recycled view shows only
 * the image of its latest url. Until the image comes, and when it fails, the view shows the
 * default image (-1: none). With load false (a list in fling) only the memory cache is asked.
 */
public class ImageLoader {

	/** The view or list item whose images this binds. */
	public Object owner;
	public com.elmetia.af.image.ImageLoader cache;
	public int defaultImage = -1;
	public int imageType;
	public int bindState = -1;
	public boolean paused;
	public boolean released;
	public BitmapCallback callback;

	public ImageLoader(View view, com.elmetia.af.image.ImageLoader cache) {
		this((Object) view, cache);
	}

	public ImageLoader(Object owner, com.elmetia.af.image.ImageLoader cache) {
		this.owner = owner;
		this.cache = cache;
	}

	public void setDefaultImage(int resId) {
		defaultImage = resId;
	}

	public void setDefaultResource(int resId) {
		setDefaultImage(resId);
	}

	public void setDefaultIcon(int resId) {
		setDefaultImage(resId);
	}

	public void setPlaceholder(int resId) {
		setDefaultImage(resId);
	}

	public void setImageType(int type) {
		imageType = type;
	}

	public void setBindState(int state) {
		bindState = state;
	}

	/** Told of each load's end, after the view has the image (null: it failed). */
	public void setCallback(BitmapCallback callback) {
		this.callback = callback;
	}

	public void load(String url, View view) {
		load(url, view, true);
	}

	public void load(String url, View view, boolean load) {
		// Without an explicit size, the engine's defaultWidth and defaultHeight are used; with no
		// engine both are 0.
		load(url, cache == null ? 0 : cache.defaultWidth, cache == null ? 0 : cache.defaultHeight, view, load);
	}

	public void load(String url, int width, int height, View view, boolean load) {
		com.elmetia.af.image.ImageLoader.RequestKey key = new com.elmetia.af.image.ImageLoader.RequestKey();
		key.url = url;
		key.width = width;
		key.height = height;
		load(key, view, load);
	}

	public void loadScaled(String url, int width, int height, View view, boolean load) {
		com.elmetia.af.image.ImageLoader.RequestKey key = new com.elmetia.af.image.ImageLoader.RequestKey();
		key.url = url;
		key.width = width;
		key.height = height;
		// Setting sized is the only difference from load(url, width, height, view, load).
		key.sized = true;
		load(key, view, load);
	}

	public void loadSizedImage(String url, int width, int height, View view, boolean load) {
		loadScaled(url, width, height, view, load);
	}

	public void loadImage(String url, View view, boolean load) {
		load(url, view, load);
	}

	public void loadImage(String url, int width, int height, View view, boolean load) {
		load(url, width, height, view, load);
	}

	public void display(String url, View view) {
		load(url, view, true);
	}

	public void display(String url, View view, boolean load) {
		load(url, view, load);
	}

	public void load(final com.elmetia.af.image.ImageLoader.RequestKey key, final View view, boolean load) {
		if (view == null) {
			return;
		}
		final String url = key.url;
		// The tag is set first, even for a blank url, so a request still pending for this view
		// finds a different tag and its result is dropped.
		view.setTag(R.id.kt_tag, url);
		// A null or blank url, or no engine, shows the default image and reports a null bitmap to
		// the callback without any request.
		if (url == null || url.trim().length() == 0 || cache == null) {
			imageLoaded(view, null, url);
			return;
		}
		// On a memory-cache hit the view is bound synchronously, inside this call, and no request
		// is made.
		Bitmap bitmap = cache.getCachedBitmap(key.buildKey());
		if (bitmap != null) {
			imageLoaded(view, bitmap, url);
			return;
		}
		onBindImage(view, url);
		// With load false, or after pause or release, the view keeps its default image and nothing
		// is fetched; a later call with load true is needed to bring the image.
		if (!load || paused || released) {
			return;
		}
		cache.submitRequest(key, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(String loaded, Bitmap bitmap) {
				// Here url is known to be non-blank. A view rebound to another url in the meantime
				// no longer matches, so the late result is ignored.
				if (!released && url.equals(view.getTag(R.id.kt_tag))) {
					imageLoaded(view, bitmap, url);
				}
			}
		});
	}

	/**
	 * The view is updated before the callback runs, so the callback sees the view already bound.
	 */
	void imageLoaded(View view, Bitmap bitmap, String url) {
		onImageLoaded(view, bitmap, url);
		if (callback != null) {
			callback.onBitmapLoaded(url, bitmap);
		}
	}

	/** The view waits for url's image: it shows the default image. */
	public void onBindImage(View view, String url) {
		showDefault(view);
	}

	/** The image of url has come (null: it failed). */
	public void onImageLoaded(View view, Bitmap bitmap, String url) {
		if (bitmap == null) {
			showDefault(view);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			// A view that is not an ImageView gets the bitmap as its background.
			view.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(view.getResources(), bitmap));
		}
	}

	void showDefault(View view) {
		if (view instanceof ImageView) {
			// Only a positive resource id counts as a default. Otherwise an ImageView is cleared,
			// and any other view keeps whatever background it had.
			if (defaultImage > 0) {
				((ImageView) view).setImageResource(defaultImage);
			} else {
				((ImageView) view).setImageDrawable(null);
			}
		} else if (defaultImage > 0) {
			view.setBackgroundResource(defaultImage);
		}
	}

	public void pause() {
		// Stops new requests only; results of requests already submitted are still bound. Nothing
		// here resets the flag.
		paused = true;
	}

	public void release() {
		// Stops new requests and also drops the results of requests already submitted.
		released = true;
	}
}
