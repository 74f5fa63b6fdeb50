/*
 * Image loader for ad pictures. It resizes the target ImageView to the bitmap's aspect ratio,
 * within the width and height bounds in ImageOptions, and then hands the bitmap to the base
 * loader, optionally after a delay on the main thread.
 */
package com.elmetia.ad.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;

@TargetApi(5)
public class AdImageLoader extends ImageLoader {
	public ImageOptions options;

	public static class ImageOptions {
		public int maxWidth;
		public int minWidth;
		public int maxHeight;
		public int delayMillis;
	}

	public AdImageLoader(ImageView imageView, com.elmetia.af.image.ImageLoader cache,
			ImageOptions options) {
		super(imageView, cache);

		if (cache == null)
			this.cache = ImageCacheManager.getNormalImageCache();
		this.options = options;
	}

	@Override
	public void onImageLoaded(final View view, final Bitmap bitmap,
			final String url) {
		// With a positive delay, the bitmap is shown later by a message on a main-looper Handler,
		// whatever thread delivered it.
		if (options.delayMillis > 0) {
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					showBitmap(view, bitmap, url);
					return false;
				}

			}).sendEmptyMessageDelayed(0, options.delayMillis);
		} else {
			showBitmap(view, bitmap, url);
		}
	}

	public void showBitmap(View view, Bitmap bitmap, String url) {
		if (bitmap != null) {
			resizeView(view, bitmap.getWidth(), bitmap.getHeight());
		} else {
			// Without a bitmap the view keeps its size, and the kt_tag tag is cleared before the
			// base class handles the null.
			view.setTag(R.id.kt_tag, null);
		}

		super.onImageLoaded(view, bitmap, url);
	}

	public void resizeView(View view, int imageWidth, int imageHeight) {
		SdkCore.getCurrentContext();
		view.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams params = view.getLayoutParams();
		int viewWidth = 0;
		int viewHeight = 0;

		// A zero maxHeight is replaced by the parent's measured height and written back into the
		// options object, so later calls that use the same options keep that bound.
		if (options.maxHeight == 0) {
			// Get Parent Height
			View parent = (View) view.getParent();
			if (parent != null) {
				options.maxHeight = parent.getMeasuredHeight();
			}
		}

		if (imageWidth > imageHeight) {
			// Full width
			viewWidth = options.maxWidth;
		} else {
			if (imageWidth > options.maxWidth) {
				viewWidth = options.maxWidth;
			} else {
				viewWidth = imageWidth;
			}
			if (options.minWidth != 0 && viewWidth < options.minWidth) {
				viewWidth = options.minWidth;
			}
		}

		// Worked example with maxWidth 600 and maxHeight 400. A 300x500 image is portrait, so
		// width is 300 and height 500, which exceeds 400. Height becomes 400 and width 400*300/500
		// = 240. imageWidth must be nonzero, and integer division truncates.
		viewHeight = viewWidth * imageHeight / imageWidth;
		if (options.maxHeight != 0 && viewHeight > options.maxHeight) {
			viewHeight = options.maxHeight;
			viewWidth = viewHeight * imageWidth / imageHeight;
		}

		params.width = viewWidth;
		params.height = viewHeight;

		((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(params);
	}
}
