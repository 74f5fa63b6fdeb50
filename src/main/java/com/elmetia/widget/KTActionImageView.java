/*
 * ImageView stretched to fill its bounds (FIT_XY), with a list of tap regions in image pixels.
 * regions and listeners are parallel lists, so index i of one belongs to index i of the other. On
 * release, the touch point is scaled into image coordinates, and the first region containing it,
 * in the order added, gets the click.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An image that fills the view (stretched) with tap regions: a tap inside a region, given in the
 * pixels of the image, calls that region's listener (the first region that holds it).
 */
public class KTActionImageView extends ImageView {
	final ArrayList<Rect> regions = new ArrayList<Rect>();
	final ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

	public KTActionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_XY);
	}

	public void addAction(Rect region, View.OnClickListener listener) {
		regions.add(region);
		listeners.add(listener);
	}

	public void clearActions() {
		regions.clear();
		listeners.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable d = getDrawable();
		if (event.getAction() == MotionEvent.ACTION_UP && d != null && getWidth() > 0 && getHeight() > 0) {
			// regions are in the image's own pixels
			Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			// Scales view x into image x: a tap at 150 in a 200-wide view over a 100-pixel bitmap
			// maps to 75. A bitmap's own pixel size is used when there is one, otherwise the
			// drawable's intrinsic size.
			int x = (int) (event.getX() * (b != null ? b.getWidth() : d.getIntrinsicWidth()) / getWidth());
			int y = (int) (event.getY() * (b != null ? b.getHeight() : d.getIntrinsicHeight()) / getHeight());
			for (int i = 0; i < regions.size(); i++) {
				if (regions.get(i).contains(x, y)) {
					// A region and its listener share an index, so clearing both lists together
					// keeps them paired.
					listeners.get(i).onClick(this);
					return true;
				}
			}
		}
		// Every touch is consumed, including ACTION_DOWN, which the view must claim to receive the
		// later ACTION_UP. Because super.onTouchEvent never runs, ordinary click listeners set on
		// this view are not called.
		return true;
	}
}
