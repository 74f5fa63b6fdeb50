/*
 * EditText that clears itself when a touch is released over its end padding; in the code this is
 * the area of the right padding.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** A text field that a tap on its end (where its clear icon is) empties. */
public class KTClearableEditText extends EditText {

	public interface OnClearListener {
		void onClear(KTClearableEditText editText);
	}

	OnClearListener clearListener;

	public KTClearableEditText(Context context) {
		super(context);
	}

	public KTClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClearListener(OnClearListener l) {
		clearListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && getText().length() > 0
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
			// The listener runs after the text is cleared, so it sees an empty field.
			if (clearListener != null) clearListener.onClear(this);
			// Returning here skips the normal touch handling for this release only; the press
			// before it has already gone to super.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
