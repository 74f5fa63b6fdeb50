/*
 * Draws an endlessly turning ring segment: a repeating animator sweeps an int from 0 to 720 every
 * 1.5 s, each update stores it and requests a redraw, and onDraw turns that value into a start
 * angle and sweep. The animator starts in the constructor, is cancelled on detach and restarted on
 * reattach.
 */
package com.dorrevik.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorrevik.util.Util;

/**
 * 圆形进度条
 * 
 */
public class CircleProgressBar extends View {
    private int strokeWidth = 0;
    private ValueAnimator animator = null;
    /**
     * Clear mask 0, set mask anti-alias plus bitmap filtering, so drawing is smoothed even though
     * the paint has anti-aliasing off.
     */
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF arcBounds = new RectF();
    private Paint paint = null;
    private int animatedAngle = 0;
    private CircleProgressBar(Context context) {
        super(context);
        this.strokeWidth = Util.dip2px(context, 3.0F);
        this.paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        animator = ValueAnimator.ofInt(0, 720).setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedAngle = (Integer) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cancelling in onDetachedFromWindow leaves isStarted false, so reattaching starts the
        // animator again.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        // The stroke is centred on the oval edge, so insetting by a full stroke width keeps it
        // half a stroke inside the view.
        arcBounds.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        if (animatedAngle <= 360) {
            // Growing phase: tail at -90 + a/2, head at -90 + 1.5a; at a = 360 the start is 90 and
            // the sweep 360, a full ring.
            canvas.drawArc(arcBounds, -90 + animatedAngle / 2, animatedAngle, false, paint);
        } else {
            // Shrinking phase: head at 270 + a/2, sweep 720 - a; a = 540 gives start 360, sweep
            // 180, and a = 720 gives sweep 0.
            canvas.drawArc(arcBounds, animatedAngle - 360 - 90 + animatedAngle / 2, 720 - animatedAngle, false, paint);
        }
    }

}
