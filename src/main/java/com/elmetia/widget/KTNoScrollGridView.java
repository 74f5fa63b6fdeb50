/*
 * Measures the grid to the full height of its cells, like a list inside a scroll view.
 * onTouchEvent sends touches that land on no cell to the optional listener, and whatever that
 * listener returns becomes the touch result.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/** A grid inside a list row: as tall as all its cells; a touch beside the cells goes to the listener. */
public class KTNoScrollGridView extends GridView {
	public KTNoScrollGridView(Context context) {
		super(context);
	}

	public KTNoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTNoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Told of a touch that hits no cell (the row under the grid takes it). */
	public interface OnTouchInvalidPositionListener {
		/**
		 * Receives the masked action (down, move, up and so on). Returning false on a down stops
		 * the rest of the gesture from reaching the grid.
		 */
		boolean onTouchInvalidPosition(int action);
	}

	OnTouchInvalidPositionListener invalidListener;

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		invalidListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a MeasureSpec can hold (30 bits) makes the grid lay out
		// every row instead of scrolling.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// pointToPosition returns INVALID_POSITION for gaps between cells and for space below the
		// last row. With no listener set, every touch goes to GridView.
		if (invalidListener != null && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
			return invalidListener.onTouchInvalidPosition(ev.getActionMasked());
		}
		return super.onTouchEvent(ev);
	}
}
