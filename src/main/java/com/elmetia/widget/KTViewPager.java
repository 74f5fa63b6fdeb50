/*
 * A ViewPager subclass that adds only a way to tell the current adapter its data changed.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.elmetia.support.v4.view.ViewPager;

/** The image preview's pager. */
public class KTViewPager extends ViewPager {
	public KTViewPager(Context context) {
		super(context);
	}

	public KTViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Builds the pages around the current one again (after the adapter is set). */
	public void refreshPages() {
		// Does nothing when no adapter is set yet.
		if (getAdapter() != null) getAdapter().notifyDataSetChanged();
	}
}
