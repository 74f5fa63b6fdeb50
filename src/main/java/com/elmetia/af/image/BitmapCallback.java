/*
 * ImageLoader calls this on the main looper with the request url and the bitmap, which is null
 * when loading failed.
 */
package com.elmetia.af.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onBitmapLoaded(String url, Bitmap bitmap);
}
