/*
 * Draws and spins the wheel's sectors: sectorCount pie slices in two alternating colours, an
 * optional highlight slice fixed at the top, and one icon per sector, all offset by rotation.
 * spinTo runs a ValueAnimator from 0 to a computed angle; each update goes through setAngle and a
 * redraw, and on end a SpinEndNotifier is posted after 500 ms to call the OnSpinEndListener.
 * setSectorCount needs a positive count before the first draw or spin, because both divide 360 by
 * it.
 */
package com.dorrevik.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 转盘扇叶
 */
public class LotteryWheelLeaf extends View {
  private Paint greenPaint;
  private Paint lightYellowPaint;
  private Paint orangePaint;
  private Paint yellowPaint;

  private Context context;
  private int radius;
  private List<Bitmap> bitmaps;
  /**
   * Package-visible; SpinEndNotifier reads sectorCount and reads and writes rotation.
   */
  int sectorCount;
  /**
   * Wheel angle in degrees; setAngle keeps it in 0..359.
   */
  int rotation;
  /**
   * In dp, converted in onMeasure.
   */
  private final int defaultSize = 300;
  private boolean spinning;
  boolean highlightEnabled;
  OnSpinEndListener listener;
  /**
   * Animation time per full turn.
   */
  private static final long SECTOR_DURATION_MS = 600;

  public LotteryWheelLeaf(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    radius = 0;
    bitmaps = new ArrayList<Bitmap>();
    rotation = 0;
    spinning = false;
    highlightEnabled = false;
    this.context = context;
    greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lightYellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    greenPaint.setColor(Color.rgb(135, 204, 142));
    lightYellowPaint.setColor(Color.rgb(253, 240, 178));
    orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    orangePaint.setColor(Color.rgb(255, 199, 28));
    yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    yellowPaint.setColor(Color.rgb(255, 231, 60));
    setClickable(true);
  }

  private LotteryWheelLeaf(Context context) {
    this(context, null);
  }

  public LotteryWheelLeaf(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void initPaints() {
    greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lightYellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    greenPaint.setColor(Color.rgb(135, 204, 142));
    lightYellowPaint.setColor(Color.rgb(253, 240, 178));
    orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    orangePaint.setColor(Color.rgb(255, 199, 28));
    yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    yellowPaint.setColor(Color.rgb(255, 231, 60));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int defaultHeight = Util.dip2px(context, defaultSize);
    int defaultWidth = Util.dip2px(context, defaultSize);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int width;
    int height;

    // wrap_content on an axis falls back to 300 dp; other modes keep super's size.
    if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
      width = defaultWidth;
      height = defaultHeight;
      setMeasuredDimension(width, height);
    } else if (widthMode == MeasureSpec.AT_MOST) {
      width = defaultWidth;
      height = heightSize;
      setMeasuredDimension(width, height);
    } else if (heightMode == MeasureSpec.AT_MOST) {
      width = widthSize;
      height = defaultHeight;
      setMeasuredDimension(width, height);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int lpadding = getPaddingLeft();
    int rpadding = getPaddingRight();
    int tpadding = getPaddingTop();
    int bpadding = getPaddingBottom();
    int width = getWidth() - lpadding - rpadding;
    int height = getHeight() - tpadding - bpadding;

    // radius follows the shorter padded side, while bounds span the whole padded area, so a
    // non-square view gives an oval wheel.
    radius = Math.min(width, height) / 2;

    int angle = 360 / sectorCount;
    RectF bounds = new RectF(lpadding, tpadding, lpadding + width, tpadding + height);
    // Slices start one sector before rotation: 6 sectors at rotation 0 put the first slice at -60
    // to 0 degrees.
    int begin = rotation - angle;
    for (int i = 0; i < sectorCount; i++) {
      if (i % 2 == 0) {
        canvas.drawArc(bounds, begin, angle, true, greenPaint);
      } else {
        canvas.drawArc(bounds, begin, angle, true, lightYellowPaint);
      }
      // Counts that do not divide 360 leave the remainder unpainted: 7 sectors of 51 degrees cover
      // 357.
      begin += 360 / sectorCount;
    }

    if (highlightEnabled) {
      // Canvas angles run clockwise from 3 o'clock, so 270 is 12 o'clock and the slice is centred
      // at the top; two 0.5-degree strips mark its edges.
      int startAngle = 270 - angle / 2;
      canvas.drawArc(bounds, startAngle, angle, true, orangePaint);
      float min = 0.5f;
      canvas.drawArc(bounds, startAngle, min, true, yellowPaint);
      canvas.drawArc(bounds, startAngle + angle - min, min, true, yellowPaint);
    }

    // Each sector's icon sits at its own angle; the wheel's rotation itself stays as it is.
    int iconAngle = rotation;
    // Icon i lands at rotation + i·angle + angle/2, the middle of the slice drawn at index i + 1
    // (wrapping), so icons turn with the slices.
    for (int i = 0; i < sectorCount; i++) {
      drawBitmapAt(lpadding + width / 2, tpadding + height / 2, radius, iconAngle, i, canvas);
      iconAngle += 360 / sectorCount;
    }

    canvas.save();
  }

  private void drawBitmapAt(int x, int y, int radius, float angle,
      int i, Canvas canvas) {
    int iconRadius = radius / 4;

    float rad = (float) Math.toRadians(angle + (360 / sectorCount / 2));
    // radius / 2 is integer division first: radius 301 gives 150 × 1.4 = 210 from the centre.
    double distance = radius / 2 * 1.4;

    float centerX = (float) (x + distance * Math.cos(rad));
    float centerY = (float) (y + distance * Math.sin(rad));

    // The square icon is 1.5 × iconRadius wide, about 3/8 of the radius.
    float left = centerX - 3 * iconRadius / 4;
    float top = centerY - 3 * iconRadius / 4;
    float right = centerX + 3 * iconRadius / 4;
    float bottom = centerY + 3 * iconRadius / 4;
    RectF bounds = new RectF(left, top, right, bottom);
    // Icons draw only when the list holds exactly sectorCount entries; null or recycled bitmaps
    // are replaced by the default drawable, decoded again on each draw.
    if (null != bitmaps && sectorCount == bitmaps.size()) {
      Bitmap bitmap = bitmaps.get(i);
      if (bitmap == null || bitmap.isRecycled()) {
        bitmap = BitmapFactory.decodeResource(context.getResources(),
            ResourceIds.DrawableRes.lottery_leaf_default);
      }
      canvas.drawBitmap(bitmap, null, bounds, null);
    }
  }

  /**
   * Stores the caller's list itself, so later changes to it show on the next draw.
   */
  public final void setBitmaps(List<Bitmap> bitmaps) {
    this.bitmaps = bitmaps;
    invalidate();
  }

  /**
   * Example, 6 sectors, offset 3, sectorIndex 1: extraDegree = 60 × 2 = 120; with cycles 5, target
   * 1920, duration 3000 ms, snapped to 1980, which setAngle reduces to 180. A negative index keeps
   * the random extraDegree, giving a random stop.
   */
  public final void spinTo(final int sectorIndex) {
    spinning = true;
    rotation = 0;
    long duration;
    // extraDegree 0..359 and cycles 4..15 full turns.
    int extraDegree = (int) (Math.random() * 360);
    int cycles = (int) (Math.random() * 12) + 4;
    // 初始旋转次数
    int initialCycle = 0;
    initialCycle += cycles;
    if (sectorIndex >= 0) {
      int centerOffset = getCenterOffset();
      extraDegree = 0;
      // Indexes past the offset go the other way round: 6 sectors, index 4 gives 360 − 60 = 300
      // and one turn fewer.
      if (sectorIndex > centerOffset) {
        extraDegree = (360 / sectorCount) * (sectorIndex - centerOffset);
        extraDegree = 360 - extraDegree;
        initialCycle--;
      } else if (sectorIndex < centerOffset) {
        extraDegree = (360 / sectorCount) * (centerOffset - sectorIndex);
      }
    }
    int target = 360 * initialCycle + extraDegree;
    // For any index 0..sectorCount − 1 extraDegree stays below 360, so play equals initialCycle
    // and each turn takes 600 ms.
    int play = initialCycle + extraDegree / 360;
    duration = play * SECTOR_DURATION_MS;
    final int newAngle = rotation + target;
    // Snaps down to a sector boundary, then adds one sector; counts divisible by 4 back off half a
    // sector. 8 sectors, target 1440: 1440 + 45 − 22 = 1463, ending at 23 degrees.
    int newSectorAngle = newAngle
        - (newAngle % 360 % (360 / sectorCount));
    newSectorAngle += 360 / sectorCount;
    if (sectorCount % 4 == 0) {
      newSectorAngle -= 360 / sectorCount / 2;
    }
    ValueAnimator rotationAnimator = ValueAnimator.ofInt(rotation,
        newSectorAngle);
    rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    rotationAnimator.setDuration(duration);
    rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        setAngle(value);
      }
    });
    // spinning clears at the end, but the listener runs 500 ms later via spinEndNotifier.
    rotationAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        spinning = false;
        postDelayed(spinEndNotifier, 500);
      }
    });
    rotationAnimator.start();
  }

  private int getCurrentSector() {
    // Normalises rotation in place, then maps its section through toSectorIndex.
    rotation = (rotation % 360 + 360) % 360;
    int section = rotation / (360 / sectorCount);
    return toSectorIndex(section);
  }

  /**
   * Section 0 maps to sectorCount/2 and counts down with wrap: 6 sectors give sections 0..5 → 3,
   * 2, 1, 0, 5, 4.
   */
  private int toSectorIndex(int section) {
    if (section >= 0 && section <= sectorCount / 2) {
      return sectorCount / 2 - section;
    } else {
      return sectorCount - section + sectorCount / 2;
    }
  }

  /**
   * When run it normalises rotation, computes the stopped sector and calls the listener, if set,
   * without that sector.
   */
  private final SpinEndNotifier spinEndNotifier = new SpinEndNotifier(this);

  public final void setOnSpinEndListener(OnSpinEndListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    clearAnimation();
  }

  private void setAngle(int angle) {
    // Double modulo maps negatives into 0..359 too: -30 becomes 330.
    rotation = (angle % 360 + 360) % 360;
    postInvalidateOnAnimation();
  }

  /**
   * Per-count index that spinTo treats as needing no extra angle, for 4, 6, 8 and 10 sectors;
   * other counts give 0.
   */
  private int getCenterOffset() {
    int offset = 0;
    if (sectorCount == 4) {
      offset = 2;
    } else if (sectorCount == 6) {
      offset = 3;
    } else if (sectorCount == 8) {
      offset = 5;
    } else if (sectorCount == 10) {
      offset = 6;
    }
    return offset;
  }

  public final void setSectorCount(int sectorCount) {
    this.sectorCount = sectorCount;
  }

  public final void resetRotation() {
    rotation = 0;
  }

  public final boolean isSpinning() {
    return spinning;
  }

  /**
   * Clears only the flag isSpinning reports; a running animator continues and still fires its end
   * listener.
   */
  public final void stopSpinning() {
    spinning = false;
  }

  public interface OnSpinEndListener {
    public void onSpinEnd();
  }
}
