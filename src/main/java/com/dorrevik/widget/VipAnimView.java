/*
 * Draws two translucent white diagonal stripes that sweep across the view. A repeating
 * ValueAnimator moves progress from 0 to 3 over 6 s and triggers a redraw on each update. onDraw
 * places the stripes at width * progress, drawing the wide stripe while progress is at most 1 and
 * the thin one while it is below 1.5, so the rest of each cycle draws nothing. The animator starts
 * in init, starts again on attach if it is not running, and is cancelled on detach.
 */
package com.dorrevik.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VipAnimView extends View {

    private Paint paint = new Paint();
    private ValueAnimator animator = null;
    private float progress;
    private int stripeGap;

    private VipAnimView(Context context) {
        super(context);
        init(context);
    }

    public VipAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setColor(Color.parseColor("#3FFFFFFF"));
        paint.setAntiAlias(true);
        stripeGap = dpToPx(context, 5f);
        // The animator advances 0.5 per second, so the thin stripe shows for the first 3 s of each
        // cycle and the rest of the cycle stays blank.
        animator = ValueAnimator.ofFloat(0f, 3f).setDuration(6000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // Schedules onDraw with the new progress.
                postInvalidate();
            }
        });

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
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
        int width = getWidth();
        int height = getHeight();

        float offset = width * progress;
        if (progress <= 1.0f) {
            paint.setStrokeWidth(dpToPx(getContext(), 5f));
            // The line runs from 20 px below the bottom edge to 20 px above the top, leaning
            // stripeGap horizontally. With width 300 and progress 0.5, it starts at x 180.
            canvas.drawLine(offset * 1.2f, height + 20, offset * 1.2f + stripeGap, -20, paint);
        }

        if (progress < 1.5f) {
            paint.setStrokeWidth(dpToPx(getContext(), 2f));
            // The thin stripe trails 6 dp behind offset and moves at 1x speed, against the wide
            // stripe's 1.2x.
            canvas.drawLine(offset - dpToPx(getContext(), 6f), height + 20, (offset - dpToPx(getContext(), 6f)) + stripeGap, -20, paint);
        }
    }

    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 3 gives 15.5, which becomes 15.
        return (int) (dpValue * scale + 0.5f);
    }
}
