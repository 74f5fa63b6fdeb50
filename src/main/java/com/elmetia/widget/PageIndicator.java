/*
 * Draws one ImageView per page in a row. Every setter except setSelection rebuilds all dots.
 * setSelection only swaps images, picking selectedDrawable for the dot at selection and drawable
 * for the rest.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** A row of dots, one per page, the current one drawn with the selected drawable. */
public class PageIndicator extends LinearLayout {
	/**
	 * drawable and selectedDrawable are resource ids, spacing is in px, and selection is a dot
	 * index.
	 */
	int num, selection, drawable, selectedDrawable, spacing;

	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawable(int res) {
		drawable = res;
		build();
	}

	public void setSelectedDrawable(int res) {
		selectedDrawable = res;
		build();
	}

	public void setSpacing(int px) {
		spacing = px;
		build();
	}

	public void setNum(int num) {
		// A negative count becomes 0, which leaves no dots.
		this.num = Math.max(0, num);
		build();
	}

	public void setSelection(int index) {
		// Stored even when out of range. No dot then matches, and all dots show drawable until a
		// later build makes the index valid.
		selection = index;
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == selection ? selectedDrawable : drawable);
		}
	}

	void build() {
		removeAllViews();
		for (int i = 0; i < num; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Half the spacing on each side gives the full spacing between dots. With spacing 8,
			// that is 4 at each end and 8 between.
			lp.leftMargin = lp.rightMargin = spacing / 2;
			addView(dot, lp);
		}
		// New dots have no image until this call applies the kept selection.
		setSelection(selection);
	}
}
