/*
 * Contract for turning a url into a Bitmap with the help of a Context.
 */
package com.elmetia.af.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapDecoder {
	
	public Bitmap decode(Context context, String url);

}
