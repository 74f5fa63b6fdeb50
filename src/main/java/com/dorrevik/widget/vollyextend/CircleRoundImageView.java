/*
 * A network image view whose drawing is clipped to a circle centred in the view.
 */
package com.dorrevik.widget.vollyextend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image shown in a circle (the user's avatar).
 */
public class CircleRoundImageView extends NetworkImageView {

    private final Path clip = new Path();

    public CircleRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The radius is half the shorter side, so a 100 x 80 view shows a circle of radius 40
        // centred at (50, 40).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring confines the clip to this draw call.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
