/*
 * A shared OnTouchListener that lowers a view's alpha on touch down and restores it on up or
 * cancel.
 */
package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/** Press feedback: a touched control dims until it is let go. The touch goes on to its click. */
public class TouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.6f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		// false leaves the touch to the view's own handling, so its click still fires.
		return false;
	}
}
