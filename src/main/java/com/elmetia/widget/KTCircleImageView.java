/*
 * ImageView that clips its drawing to the largest centred circle and can draw a ring on top. The
 * ring is drawn after the clip is undone, so it is not cut off. A border width of 0, the default,
 * draws no ring; the default ring colour is opaque white.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/** A round image (avatars), with a border of the width set. */
public class KTCircleImageView extends ImageView {
	public KTCircleImageView(Context context) {
		super(context);
	}

	public KTCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KTCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	int borderWidth;
	int borderColor = 0xFFFFFFFF;

	public void setBorderColor(int color) {
		borderColor = color;
		// invalidate makes the change visible on the next draw.
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle fits the shorter side: a 100 by 80 view gets a radius of 40, centred at (50,
		// 40).
		float r = Math.min(getWidth(), getHeight()) / 2f;
		Path path = new Path();
		path.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		// Restoring here undoes the clip before the ring is drawn.
		canvas.restore();
		if (borderWidth > 0) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(borderWidth);
			p.setColor(borderColor);
			// Strokes straddle their path, so the radius is pulled in by half the width: a 4-pixel
			// border on radius 40 is drawn at 38 and covers 36 to 40, ending exactly at the clip
			// edge.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - borderWidth / 2f, p);
		}
	}
}
