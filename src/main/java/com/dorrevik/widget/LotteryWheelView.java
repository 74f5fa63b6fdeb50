/*
 * A SurfaceView that draws a wheel of colored sectors and turns it from its own drawing thread.
 * onMeasure sizes the wheel, surfaceCreated builds the paint, colors and bounds and starts the
 * thread, and surfaceDestroyed stops it and waits for it to finish. Each pass of run() calls
 * drawFrame about every 50 ms; drawFrame paints the sectors from the current angle, adds spinSpeed
 * to the angle, slows the spin while decelerating is set, and logs which sector sits at the
 * pointer. startSpin and reset change the speed and the deceleration flag that the drawing thread
 * reads on its next frame.
 */
package com.dorrevik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个自定义的大转盘view
 */

@SuppressLint("WrongCall")
public class LotteryWheelView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * drawFrame gives each sector 360 / sectorCount degrees using integer division, so 6 sectors
	 * each span 60 degrees.
	 */
	private int sectorCount = 6;// 扇形数量

    /**
     * initColors gives even-indexed sectors this color and odd-indexed sectors colorTwo.
     */
    private int colorOne = 0xff87cc8e;// 一半的颜色
    private int colorTwo = 0xfffcefb1;// 另一半的颜色

    SpinStopListener listener;


    /**
     * If this is set true, the spin speed is reduced on every frame until it
     * reaches zero
     */
    private boolean decelerating;
    /**
     * the diameter of the wheel
     */
    private int wheelSize;
    /**
     * 转盘中心的Y值，这个在测量的时候指定，之后不会修改
     */
    private int centerY;
    /**
     * The bounds of the wheel
     */
    private RectF wheelRect = new RectF();
    /**
     * The wheel rotation position in degrees.
     */
    private volatile float angle = 0f;


    /**
     * Filled by initColors when the surface is created; drawFrame reads one entry per sector.
     */
    private List<Integer> sectorColors;
    private List<Bitmap> bitmaps;
    /**
     * drawIconAt reads from this list by index.
     */
    private List<Bitmap> icons = new ArrayList<Bitmap>();

    private SurfaceHolder holder;
    private Thread drawThread;
    /**
     * Holds the canvas locked for the current frame, so drawIconAt can only draw between
     * lockCanvas and unlockCanvasAndPost in drawFrame.
     */
    private Canvas canvas;
    private Paint paint;
    private volatile boolean running;
    /**
     * Degrees added to angle on each frame, at about 20 frames per second.
     */
    private double spinSpeed;

    private LotteryWheelView(Context context) {
        this(context, null);
    }

    public LotteryWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        // Registering this view as the surface callback ties the drawing thread to the surface's
        // lifetime.
        holder.addCallback(this);
        // A translucent surface format keeps alpha, so the areas outside the wheel can show what
        // lies behind the view.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // 设置一些控件的属性
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a 1080x1500 view, wheelSize is 1080 - 90 = 990 and centerY is 540; the 45 px inset
        // in surfaceCreated then puts the wheel's center at (540, 540).
        wheelSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        wheelSize -= 45 + 45;
        centerY = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2;
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        initColors();
        // Uses the wheelSize set by onMeasure, so it depends on measurement having run before the
        // surface is created.
        wheelRect = new RectF(45, 45, wheelSize + 45, wheelSize + 45);
        // running is set before the thread starts; otherwise the loop in run() would exit at once.
        running = true;
        drawThread = new Thread(this);
        drawThread.start();

        if (null != listener) {
            // the listener is not notified here
            SpinStopListener current = listener;
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // The draw loop exits after the frame in progress; wait for the thread to finish.
        running = false;
        if (drawThread != null) {
            try {
                // Blocks until the thread leaves its loop, so no frame tries to lock the canvas
                // after the surface has gone.
                drawThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }

    }

    @Override
    public void run() {
        long start;
        long delta;

        // Each frame is timed: a 12 ms draw is followed by a 38 ms sleep, and a frame that takes
        // 50 ms or more is followed at once by the next.
        while (running) {
            start = System.currentTimeMillis();
            drawFrame();

            delta = System.currentTimeMillis() - start;
            // 大概20FPS,逐帧绘图,每隔50ms绘图一次
            if (delta < 50) {
                try {
                    Thread.sleep(50 - delta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void drawFrame() {
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // Copies the angle once so every sector in this frame starts from the same value,
                // each one starting where the last one ended.
                float tempAngle = angle;
                float sweepAngle = 360 / sectorCount;
                // 开始绘制扇形
                for (int i = 0; i < sectorCount; i++) {
                    paint.setColor(sectorColors.get(i));
                    canvas.drawArc(wheelRect, tempAngle, sweepAngle, true, paint);
                    tempAngle += sweepAngle;
                }

                // The angle moves after the sectors are drawn, so the new position shows on the
                // next frame.
                angle += spinSpeed;
                if (decelerating) {
                    // Starting from speed 3 while decelerating, the wheel moves 3, then 2, then 1
                    // degrees, so a speed s covers about s(s+1)/2 degrees before it stops.
                    spinSpeed -= 1;
                }
                if (spinSpeed <= 0) {
                    spinSpeed = 0;
                    decelerating = false;
                }

                // Shifts the angle by 90 and wraps it into 0..360 before searching for a sector;
                // angle itself keeps growing without being wrapped.
                float temp = (float) ((angle + 90) % 360);

                for (int i = 0; i < sectorCount; i++) {
                    // With 6 sectors and temp 250: i=0 checks the open range (300, 660) and fails,
                    // i=1 checks (240, 540) and matches, so 1 is logged.
                    float start = 360 - 360 / sectorCount * (i + 1);
                    float end = 360 + start - (360 / sectorCount * i);
                    if (temp > start && temp < end) {
                        Log.d("TAG", String.valueOf(i));
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 需要把canvas给释放了,不然绘制不了
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Runs the same search as the end of drawFrame, but on the angle it is given.
     */
    private void reportSector(float offsetAngle) {
        float temp = (float) ((offsetAngle + 90) % 360);

        for (int i = 0; i < sectorCount; i++) {
            float start = 360 - 360 / sectorCount * (i + 1);
            float end = 360 + start - (360 / sectorCount * i);
            if (temp > start && temp < end) {
                Log.d("TAG", String.valueOf(i));
                break;
            }
        }
    }

    private void drawIconAt(float iconStartAngle, int iconIndex) {
        Rect destRect;
        int left;
        int top;
        int iconSize = wheelSize / 6;
        // The icon is centered on the middle of its sector, at 75% of the radius; the local angle
        // is in radians and hides the field of the same name.
        float angle = (float) ((iconStartAngle + 360 / sectorCount / 2) * (Math.PI / 180));
        // centerY serves as the center for both x and y because the wheel's bounds are square.
        // With wheelSize 990 and a start angle of 0 on 6 sectors, this gives a 165 px icon
        // centered near (861, 725).
        int x = (int) (centerY + (wheelSize / 2 * .75) * Math.cos(angle));
        int y = (int) (centerY + (wheelSize / 2 * .75) * Math.sin(angle));

        left = x - iconSize / 2;
        top = y - iconSize / 2;
        destRect = new Rect(left, top, x + iconSize / 2, y + iconSize / 2);

        canvas.drawBitmap(icons.get(iconIndex), null, destRect, paint);
    }

    private void startSpin(int selectedSector) {
        float sweep = 360 / sectorCount;
        // Solving s(s+1)/2 = D for s gives s = (sqrt(8D+1) - 1) / 2. Decelerating from 0, minSpin
        // therefore travels four full turns plus sectorStopAngle, and maxSpin travels one sweep
        // further. For sector 0 of 6, that is 210 degrees, a minSpin of about 56.95 and a maxSpin
        // of about 57.98.
        float sectorStopAngle = 270 - (sweep * (selectedSector + 1));

        /**
         * spin several rounds
         */
        float minSpin = (float) (Math.sqrt(8 * (1440 + sectorStopAngle) + 1) - 1) / 2;
        float maxSpin = (float) (Math.sqrt(8 * (1440 + (sweep + sectorStopAngle)) + 1) - 1) / 2;

        spinSpeed = (float) (minSpin + (Math.random() * (maxSpin - minSpin)));
        // The wheel keeps this speed at a constant rate until reset sets decelerating.
        decelerating = false;
    }

    private void reset() {
        angle = 0;
        decelerating = true;
    }

    private boolean isSpinning() {
        // drawFrame clamps the speed to exactly 0 when deceleration ends, so this turns false at
        // that point.
        return spinSpeed != 0;
    }

    private boolean isDecelerating() {
        return decelerating;
    }

    private void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    private void initColors() {
        sectorColors = new ArrayList<Integer>();

        // Six sectors give three pairs, that is six entries alternating colorOne and colorTwo.
        int pairSectorCount = sectorCount / 2;
        for (int i = 0; i < pairSectorCount; i++) {
            sectorColors.add(colorOne);
            sectorColors.add(colorTwo);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private void setSpinStopListener(SpinStopListener spinStopListener) {
        listener = spinStopListener;
    }

    public interface SpinStopListener {
        void onSpinStop();
    }
}
