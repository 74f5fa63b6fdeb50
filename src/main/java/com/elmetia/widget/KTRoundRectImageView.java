/*
 * Clips the image to a rounded rectangle before ImageView draws it. Each corner can be rounded or
 * square. setRadius and setCorners invalidate the view, and onDraw rebuilds the clip path from the
 * current size every time.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/** An image with rounded corners (the corners chosen). */
public class KTRoundRectImageView extends ImageView {
	public KTRoundRectImageView(Context context) {
		super(context);
	}

	public KTRoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTRoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * When false, or when the radius is 0, the image draws unclipped.
	 */
	public boolean roundCorners = true;
	int radius;
	/**
	 * Order is top-left, top-right, bottom-right, bottom-left, the same order Path.addRoundRect
	 * reads its radii in.
	 */
	boolean[] corners = { true, true, true, true };

	public void setRadius(int radius) {
		this.radius = radius;
		invalidate();
	}

	public void setCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		corners = new boolean[] { topLeft, topRight, bottomRight, bottomLeft };
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (roundCorners && radius > 0) {
			float r = radius;
			float[] radii = new float[8];
			// Each corner takes an x and a y radius. With radius 10 and corners {true, false,
			// true, false}, radii is {10,10,0,0,10,10,0,0}.
			for (int i = 0; i < 4; i++) radii[i * 2] = radii[i * 2 + 1] = corners[i] ? r : 0;
			Path path = new Path();
			path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
			// The clip must come before super.onDraw so that the drawable is drawn inside it.
			canvas.clipPath(path);
		}
		super.onDraw(canvas);
	}
}
