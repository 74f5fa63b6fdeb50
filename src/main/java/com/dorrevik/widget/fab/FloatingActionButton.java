/*
 * An ImageButton with a fixed orange oval background whose measured size depends only on the
 * chosen size constant. The short-named setters store the title, the icon and the size, and b
 * triggers a new layout so the size takes effect.
 */
package com.dorrevik.widget.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * In-tree stand-in for the floating action button library the SDK shipped in this package (its
 * members keep the short names the SDK calls): a round button with an icon and a title, in a normal
 * or a mini size.
 */
public class FloatingActionButton extends ImageButton {
	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_MINI = 1;

	private int size = SIZE_NORMAL;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.rgb(255, 122, 0));
		setBackground(bg);
	}

	/** Sets the title, which also describes the button. */
	public void a(String title) {
		setContentDescription(title);
	}

	/** Sets the size: {@link #SIZE_NORMAL} (56dp) or {@link #SIZE_MINI} (40dp). */
	public void b(int size) {
		this.size = size;
		requestLayout();
	}

	/** Sets the icon from a drawable resource. */
	public void a(int iconRes) {
		setImageResource(iconRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, and any value but SIZE_MINI counts as normal. At
		// density 3 that is 168 px, or 120 px for mini; the added 0.5 rounds to the nearest pixel.
		int px = (int) ((size == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(px, px);
	}
}
