/*
 * Holds two public static sizes, both 1024, and an initialize hook that passes the context to
 * ImageCache.
 */
package com.elmetia.config;

import android.content.Context;

import com.elmetia.image.ImageCache;

public class Config
{
	public static int readBufferSize = 1024;
	public static int writeBufferSize = 1024;
	
	public static void initialize(Context context){
		ImageCache.init(context);
	}
}
