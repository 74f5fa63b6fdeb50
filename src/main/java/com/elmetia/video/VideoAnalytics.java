/*
 * Writes a debug line per player event; nothing appears unless Logger.loggable is set, and the
 * context is not used.
 */
package com.elmetia.video;

import android.content.Context;

import com.elmetia.util.Logger;

/** The player's events (start, pause, resume, replay, complete, back), logged as "video.&lt;event&gt;". */
public class VideoAnalytics {

	public static void logEvent(Context context, String event) {
		Logger.debug("VideoAnalytics", "video." + event);
	}
}
