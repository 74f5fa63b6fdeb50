/*
 * Holds the application context and a global flag for the SDK's own sounds; setSoundEnabled only
 * sets the flag.
 */
package com.elmetia.common;

import android.content.Context;

/** Whether the SDK's own sounds are on: on while the community is open and the game in front. */
public class SoundManager {
	static Context context;
	public static boolean enabled;

	public static void init(Context c) {
		// Only the application context is kept, so the static field never holds on to an Activity.
		context = c.getApplicationContext();
	}

	public static void setSoundEnabled(boolean on) {
		enabled = on;
	}
}
