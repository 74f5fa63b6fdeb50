/*
 * TextView whose setImageText shows what EmojiHelper.replaceEmojis returns for the text; plain
 * setText bypasses that step.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elmetia.common.EmojiHelper;

/** A text view that shows the emoji in its text as their images. */
public class KTEmojiText extends TextView {
	public KTEmojiText(Context context) {
		super(context);
	}

	public KTEmojiText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTEmojiText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageText(CharSequence text) {
		setText(EmojiHelper.replaceEmojis(getContext(), text));
	}
}
