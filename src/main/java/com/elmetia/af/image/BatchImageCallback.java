/*
 * Receives a batch result: parallel arrays of urls and bitmaps, or the urls that failed.
 */
package com.elmetia.af.image;

import android.graphics.Bitmap;

public interface BatchImageCallback {
	public void onBatchLoaded(String[] urls, Bitmap[] bitmaps);
	public void onBatchFailed(String[] urls);
}
