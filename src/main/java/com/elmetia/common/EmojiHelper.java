/*
 * Turns the fixed emoji list into bitmaps drawn with the default font and lays them as ImageSpans
 * over matching text. The bitmaps are cached by code under the class lock and shared by every span
 * until clearCache drops them.
 */
package com.elmetia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emoji the input panels offer (as the characters they stand for), their images (the
 * character drawn by the system font at 24dp, kept until clearCache), and text with its emoji
 * shown as those images.
 */
public class EmojiHelper {
	public static final List<String> emojiCodes = Arrays.asList("\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE09",
			"\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE22", "\uD83D\uDE2D",
			"\uD83D\uDE31", "\uD83D\uDE20", "\uD83D\uDE34", "\uD83D\uDE44", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F",
			"\uD83D\uDE4F", "\uD83D\uDCAA", "\u2764", "\uD83D\uDD25", "\uD83C\uDF89", "\uD83C\uDF81", "\u2600", "\u2B50",
			"\uD83C\uDFAE", "\uD83C\uDFC6", "\u26BD", "\u2615");

	static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap loadEmojiBitmap(Context context, String code) {
		// Keyed by code alone, so after a density change the old-size bitmaps stay until
		// clearCache.
		Bitmap b = cache.get(code);
		if (b == null) {
			// 24dp in pixels: at density 3 the bitmap is 72x72, with text size and baseline both
			// at 57.6.
			int size = (int) (24 * context.getResources().getDisplayMetrics().density);
			b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(size * 0.8f);
			paint.setTextAlign(Paint.Align.CENTER);
			new Canvas(b).drawText(code, size / 2f, size * 0.8f, paint);
			cache.put(code, b);
		}
		return b;
	}

	/** The text with each emoji of the list shown as its image. */
	public static CharSequence replaceEmojis(Context context, CharSequence text) {
		if (text == null) {
			return null;
		}
		SpannableString s = new SpannableString(text);
		String plain = text.toString();
		for (String code : emojiCodes) {
			// Each search resumes after the previous match, so every repeat of an emoji gets its
			// own span.
			for (int i = plain.indexOf(code); i >= 0; i = plain.indexOf(code, i + code.length())) {
				// A new ImageSpan per match, all of them wrapping the one cached bitmap.
				s.setSpan(new ImageSpan(context, loadEmojiBitmap(context, code)), i, i + code.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}

	public static synchronized void clearCache() {
		cache.clear();
	}
}
