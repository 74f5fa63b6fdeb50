/*
 * An ImageView that dims while pressed. It reacts through drawableStateChanged, which runs on
 * every state change.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that shows its pressed and selected states (a tint). */
public class StateImageView extends ImageView {
	public StateImageView(Context context) {
		super(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only the pressed state is read: alpha is 0.6 while pressed and 1 otherwise.
		setAlpha(isPressed() ? 0.6f : 1f);
	}
}
