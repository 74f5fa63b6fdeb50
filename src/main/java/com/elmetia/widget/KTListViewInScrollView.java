/*
 * Gives a ListView every row's height, so that a scrolling parent scrolls the list's contents and
 * the list never scrolls itself.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A list inside a scrolling page: as tall as all its rows, so the page scrolls, not the list. */
public class KTListViewInScrollView extends ListView {
	public KTListViewInScrollView(Context context) {
		super(context);
	}

	public KTListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTListViewInScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec packs the mode into the top two bits, so the size must fit in 30 bits.
		// MAX_VALUE >> 2 is the largest size that fits, and AT_MOST with it lets the list measure
		// all of its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
