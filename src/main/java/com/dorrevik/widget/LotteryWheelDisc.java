/*
 * Draws the wheel's base: a filled disc with a ring of dots in two alternating colours whose
 * pattern swaps on each blink tick. onDraw computes radius and centre, fills the disc and calls
 * drawDots with the canvas it stored, while startBlinking keeps toggling the highlighted flag on a
 * self-reposting timer.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorrevik.util.Util;

/**
 * 转盘底盘及外圈交替闪烁的圆点
 */
public class LotteryWheelDisc extends View {
  private Paint redPaint;
  private Paint whitePaint;
  private Paint yellowPaint;
  /**
   * Decides whether the first dot uses yellowPaint; each blink inverts it, swapping the colours
   * around the ring.
   */
  private boolean highlighted = false;
  private int centerY;
  private int centerX;
  /**
   * Milliseconds between toggles, read again on every repost.
   */
  private int blinkInterval = 500;
  private int radius;
  private Context context;
  private int segmentCount = 12;
  /**
   * Stored at the start of onDraw for drawDots; only valid during that draw.
   */
  private Canvas canvas;

  private LotteryWheelDisc(Context context) {
    this(context, null);
  }

  public LotteryWheelDisc(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LotteryWheelDisc(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    this.context = context;
    redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    redPaint.setColor(Color.rgb(241, 74, 67));
    whitePaint.setColor(Color.rgb(255, 255, 255));
    yellowPaint.setColor(Color.rgb(248, 210, 12));
  }

  private void initPaints() {
    redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    redPaint.setColor(Color.rgb(241, 74, 67));
    whitePaint.setColor(Color.rgb(255, 255, 255));
    yellowPaint.setColor(Color.rgb(248, 210, 12));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int width;
    int height;

    // wrap_content (AT_MOST) falls back to 300 px on that axis; other modes keep the size
    // super.onMeasure set.
    if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
      width = 300;
      height = 300;
      setMeasuredDimension(width, height);
    } else if (widthMode == MeasureSpec.AT_MOST) {
      width = 300;
      height = heightSize;
      setMeasuredDimension(width, height);
    } else if (heightMode == MeasureSpec.AT_MOST) {
      width = widthSize;
      height = 300;
      setMeasuredDimension(width, height);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.canvas = canvas;

    int lpadding = getPaddingLeft();
    int rpadding = getPaddingRight();
    int tpadding = getPaddingTop();
    int bpadding = getPaddingBottom();

    // Radius uses the padded size but the centre is the whole view's, so unequal padding does not
    // shift the disc.
    radius = Math.min(getWidth() - lpadding - rpadding,
        getHeight() - tpadding - bpadding) / 2;
    centerX = getWidth() / 2;
    centerY = getHeight() / 2;
    canvas.drawCircle(centerX, centerY, radius, redPaint);
    drawDots(highlighted);
  }

  private void drawDots(boolean highlight) {
    int padding = radius - Util.dip2px(context, 10.0F);
    int offset = 360 / segmentCount;
    // With 12 segments i runs 0, 30, …, 360, drawing 13 dots; the last covers the first and, 12
    // steps being even, in the same colour.
    for (int i = 0; i <= 360; i += offset) {
      // x uses sin and y cos, so 0° is straight below the centre and growing angles move toward
      // the right.
      int x = centerX
          + (int) (padding * Math.sin(i * Math.PI / 180));
      int y = centerY
          + (int) (padding * Math.cos(i * Math.PI / 180));
      if (highlight) {
        canvas.drawCircle(x, y, Util.dip2px(context, 4.0F), yellowPaint);
      } else {
        canvas.drawCircle(x, y, Util.dip2px(context, 4.0F), whitePaint);
      }
      if (highlight) {
        highlight = false;
      } else {
        highlight = true;
      }
    }
  }

  public final void startBlinking() {
    // Each run toggles the flag, redraws and reposts itself with the current blinkInterval; this
    // class has no call that ends the chain.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        highlighted = !highlighted;
        invalidate();
        postDelayed(this, blinkInterval);
      }
    }, blinkInterval);
  }

  public final void setBlinkInterval(int interval) {
    blinkInterval = interval;
  }
}
