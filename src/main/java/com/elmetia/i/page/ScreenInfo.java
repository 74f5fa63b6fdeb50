/*
 * Static sizes shared by every page, overwritten in place each time apply runs with a non-null
 * context. Callers read the fields directly, so they always see the values of the last apply, and
 * all zero or empty before the first one. The image and card sizes all derive from the shorter
 * side of the window frame, so they follow rotation once apply runs again.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/** The screen and window sizes the pages lay out by; apply() measures them again. */
public class ScreenInfo {
	/** The whole screen. */
	public static Rect bounds = new Rect();
	/** The part of the screen the window may draw in. */
	public static Rect windowFrame = new Rect();
	/** Where windowFrame starts on the screen. */
	public static Rect windowOffset = new Rect();
	/** A title bar's size. */
	public static Rect titleBarFrame = new Rect();
	public static int cardWidth, defaultSize, imageSize, replyImageSize, topicImageSize, maxWidth;
	public static boolean isLargeScreen;
	/** The framed (landscape card) look of the pages. */
	public static boolean frameStyle;

	public static void apply(Context context) {
		if (context == null) return;
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		bounds.set(0, 0, m.widthPixels, m.heightPixels);
		windowFrame.setEmpty();
		// Only an Activity that has a window can report its visible frame; any other context keeps
		// windowFrame empty here.
		if (context instanceof Activity && ((Activity) context).getWindow() != null) {
			((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
		}
		// An empty frame, whether none was measured or the window reported none, falls back to the
		// whole screen.
		if (windowFrame.isEmpty()) windowFrame.set(bounds);
		// Only left and top carry the offset; right and bottom are always zero.
		windowOffset.set(windowFrame.left, windowFrame.top, 0, 0);
		// 48dp tall, for example 144 px at density 3.
		titleBarFrame.set(0, 0, windowFrame.width(), (int) (48 * m.density));
		// Worked example: a 1080x2200 frame at density 3 gives cardWidth 1080-96=984, defaultSize
		// and imageSize 360, replyImageSize 270 and topicImageSize 540.
		int shortSide = Math.min(windowFrame.width(), windowFrame.height());
		// Large when the smallest width is at least 600dp, or the layout size class is large or
		// above.
		isLargeScreen = context.getResources().getConfiguration().smallestScreenWidthDp >= 600
				|| (context.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		maxWidth = windowFrame.width();
		cardWidth = shortSide - (int) (32 * m.density);
		defaultSize = shortSide / 3;
		imageSize = shortSide / 3;
		replyImageSize = shortSide / 4;
		topicImageSize = shortSide / 2;
	}
}
