/*
 * ViewGroup that shows one TextView per string and lays them out left to right, wrapping to a new
 * line when the next one would pass the width. onMeasure and onLayout use the same wrap rule, so
 * the lines laid out match the measured height. A tap selects the tapped child and then calls
 * onItemClickListener with its value. selectIndex survives setData and is applied to the new
 * children.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** Words as buttons that wrap onto new lines; the one picked is selected and told to the listener. */
public class KTLineWrapLayout extends ViewGroup {
	public interface OnItemClickListener {
		void onItemClick(View child, String value);
	}

	public OnItemClickListener onItemClickListener;
	/**
	 * -1 means nothing is selected; an index past the last child also selects nothing.
	 */
	int selectIndex = -1;

	public KTLineWrapLayout(Context context) {
		super(context);
	}

	public KTLineWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(ArrayList<String> values) {
		// values must not be null.
		removeAllViews();
		// 8 dp sideways and 4 dp top and bottom: on a density of 2 that is 16 and 8 pixels.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		for (final String value : values) {
			final TextView t = new TextView(getContext());
			t.setText(value);
			t.setPadding(pad, pad / 2, pad, pad / 2);
			t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is read at click time, so it stays right even if children are
					// reordered.
					setSelectIndex(indexOfChild(v));
					if (onItemClickListener != null) onItemClickListener.onItemClick(v, value);
				}
			});
			addView(t);
		}
		setSelectIndex(selectIndex);
	}

	public void setSelectIndex(int index) {
		selectIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// The cast below assumes every child is a TextView, which holds for children added by
			// setData.
			c.setSelected(i == index);
			c.setBackgroundColor(i == index ? 0xFF1E88E5 : 0xFFE0E0E0);
			((TextView) c).setTextColor(i == index ? 0xFFFFFFFF : 0xFF212121);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int max = MeasureSpec.getSize(widthSpec);
		// With no width limit, nothing wraps.
		if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) max = Integer.MAX_VALUE;
		int gap = (int) (6 * getResources().getDisplayMetrics().density);
		int x = 0, y = 0, line = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Children are measured without limits, so each is as wide as its text and padding.
			c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The x > 0 check puts the first item of a line there even when it alone is wider than
			// max.
			if (x > 0 && x + c.getMeasuredWidth() > max) {
				x = 0;
				y += line + gap;
				line = 0;
			}
			x += c.getMeasuredWidth() + gap;
			width = Math.max(width, x);
			line = Math.max(line, c.getMeasuredHeight());
		}
		// The height is the lines above plus the last line: two lines of height h give h + 6 + h.
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(y + line, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Wraps against the width actually given, using the sizes measured in onMeasure.
		int max = r - l;
		int gap = (int) (6 * getResources().getDisplayMetrics().density);
		int x = 0, y = 0, line = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (x > 0 && x + c.getMeasuredWidth() > max) {
				x = 0;
				y += line + gap;
				line = 0;
			}
			// Positions are relative to this view's top-left corner.
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
			x += c.getMeasuredWidth() + gap;
			line = Math.max(line, c.getMeasuredHeight());
		}
	}
}
