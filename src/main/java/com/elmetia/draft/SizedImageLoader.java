/*
 * Image loader that sizes each target view to the loaded bitmap's proportions. The dimensions seen
 * for a url go into the shared sizeCache. A later bind of that url can then size the view before
 * the image arrives.
 */
package com.elmetia.draft;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class SizedImageLoader extends ImageLoader {
	
	/**
	 * Static and unsynchronized; each value packs width and height into one int, which holds while
	 * both are under 65536, so 640 by 480 is stored as 41943520.
	 */
	public static Map<String, Integer> sizeCache = new HashMap<String, Integer>();
	public int maxWidth;
	
	public SizedImageLoader(AbstractItem item, com.elmetia.af.image.ImageLoader bitmapCache, int maxWidth) {
		super(item, bitmapCache);
		// With no cache argument the loader uses the normal image cache.
		if (bitmapCache == null) {
			this.cache = ImageCacheManager.getNormalImageCache();
		}
		this.maxWidth = maxWidth;
	}
	
	public SizedImageLoader(ImageView view, com.elmetia.af.image.ImageLoader bitmapCache, int maxWidth) {
		super(view, bitmapCache);
		if (bitmapCache == null) {
			this.cache = ImageCacheManager.getNormalImageCache();
		}
		this.maxWidth = maxWidth;
	}

	@Override
	public void onImageLoaded(View view, Bitmap bitmap, final String url) {
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			resizeView(view, width, height);
			// width in the high 16 bits, height in the low 16 bits
			sizeCache.put(url, width << 16 | height);
		} else {
			view.setTag(R.id.kt_tag, null);
		}
		super.onImageLoaded(view, bitmap, url);
	}
	
	/**
	 * Converts both sides from dp to pixels, caps the height at kt_topic_detail_image_height and
	 * scales the width to keep the ratio, then refits to maxWidth when it is set and exceeded. In
	 * pixels, 1200 by 800 with a 400 cap gives 600 by 400, and with maxWidth 500 gives 500 by 333.
	 * A zero height makes the division throw.
	 */
	public void resizeView(View view, int width, int height) {
		Context context = SdkCore.getCurrentContext();
		
		view.setVisibility(View.VISIBLE);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		width = ViewUtils.dpToPx(context, width);
		height = ViewUtils.dpToPx(context, height);
		int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.kt_topic_detail_image_height);
		
		maxHeight = Math.min(maxHeight, height);
		int scaledWidth = maxHeight * width / height;
		
		if (maxWidth > 0 && scaledWidth > maxWidth) {
			maxHeight = maxWidth * height / width;
			scaledWidth = maxWidth;
		}
		params.width = scaledWidth;
		params.height = maxHeight;
		view.setLayoutParams(params);
	}
	
	/**
	 * Only a url with a recorded size is handled, with the view resized first and the super call
	 * wrapped in bind states 0 then -1; a null url goes straight to super.
	 */
	@Override
	public void onBindImage(View view, final String url) {
		if (url != null) {
			Integer cachedSize = sizeCache.get(url);
			if (cachedSize != null) {
				int width = (cachedSize >> 16) & 0xffff;
				int height = cachedSize & 0xffff;
				resizeView(view, width, height);
				setBindState(0);
				super.onBindImage(view, url);
				setBindState(-1);
			}
		} else {
			super.onBindImage(view, url);
		}
	}
}
