/*
 * TextView that replaces every occurrence of a key string in the text with an ImageSpan of that
 * key's bitmap. images and imageMap start out as the same map, but either field can be reassigned.
 * setImageText merges both, with entries from images replacing those from imageMap under the same
 * key.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** A text with pictures: each key of images found in the text is shown as its bitmap. */
public class KTCompoundText extends TextView {
	public HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	public HashMap<String, Bitmap> imageMap = images;

	public KTCompoundText(Context context) {
		super(context);
	}

	public KTCompoundText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageText(String text) {
		if (text == null) {
			setText("");
			return;
		}
		SpannableString s = new SpannableString(text);
		HashMap<String, Bitmap> all = new HashMap<String, Bitmap>();
		if (imageMap != null) all.putAll(imageMap);
		if (images != null) all.putAll(images);
		for (Map.Entry<String, Bitmap> e : all.entrySet()) {
			// Empty keys are skipped because indexOf("") would match at the same index forever;
			// null bitmaps are skipped too.
			if (e.getKey() == null || e.getKey().isEmpty() || e.getValue() == null) continue;
			// The next search starts after the previous match, so matches do not overlap: the key
			// "::" in "::a::" matches at 0 and at 3.
			for (int i = text.indexOf(e.getKey()); i >= 0; i = text.indexOf(e.getKey(), i + e.getKey().length())) {
				s.setSpan(new ImageSpan(getContext(), e.getValue()), i, i + e.getKey().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(s);
	}
}
