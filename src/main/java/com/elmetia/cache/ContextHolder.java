/*
 * Holds one static Context that any code may assign directly and read back through getContext.
 */
package com.elmetia.cache;

import android.content.Context;

/** The context the network layer's database works in; the SDK hands it on when its context changes. */
public class ContextHolder {
	public static Context context;

	public static Context getContext() {
		return context;
	}
}
