/*
 * Moves the image by editing the matrix field and pushing a copy of it to the view. A down copies
 * the shown matrix into the field. One finger translates. Two fingers scale about their midpoint,
 * relative to the scale at the second finger's down, clamped to minScale and maxScale. A lift with
 * no move, and with no second finger during the gesture, calls the close listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image the user moves with one finger and zooms with two (between minScale and maxScale of
 * its size, unless zoomEnabled is off); a tap without a move tells the close listener. The image
 * cropper moves it under its frame, the image preview shows it.
 */
public class YoMoveImage extends ImageView {

	public interface OnCloseListener {
		void onClose();
	}

	public float minScale = 0.5f;
	public float maxScale = 4f;
	public boolean zoomEnabled = true;
	public boolean imageReady;
	public OnCloseListener closeListener;

	/**
	 * The working matrix. Every down starts it from the view's current matrix.
	 */
	final Matrix matrix = new Matrix();
	/**
	 * startDistance and startScale are taken at the second finger's down. startDistance is 0 when
	 * no zoom is active.
	 */
	float lastX, lastY, startDistance, startScale;
	boolean moved;

	public YoMoveImage(Context context) {
		super(context);
		// MATRIX scale type is needed for setImageMatrix to have an effect.
		setScaleType(ScaleType.MATRIX);
	}

	public YoMoveImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageReady(boolean ready) {
		imageReady = ready;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/** With fit, scales the image to fit width x height and centres it there. */
	public void setFit(boolean fit, int width, int height) {
		Drawable d = getDrawable();
		if (!fit || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// A 1000x500 image in 400x400 gives min(0.4, 0.8) = 0.4, so it is shown at 400x200 and
		// moved down 100 to centre it.
		float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postTranslate((width - d.getIntrinsicWidth() * scale) / 2, (height - d.getIntrinsicHeight() * scale) / 2);
		updateImageMatrix(m);
	}

	/** Shows the image under the matrix (a copy, so a changed getImageMatrix() is taken too). */
	public void updateImageMatrix(Matrix m) {
		matrix.set(m);
		// The view gets its own copy, so later edits to the field do not change it until the next
		// update.
		setImageMatrix(new Matrix(matrix));
		invalidate();
	}

	float scale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// The matrix only ever gets scale and translate, so MSCALE_X is the current zoom.
		return v[Matrix.MSCALE_X];
	}

	static float distance(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1);
		float dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(getImageMatrix());
			lastX = e.getX();
			lastY = e.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (zoomEnabled && e.getPointerCount() == 2) {
				startDistance = distance(e);
				startScale = scale();
			}
			// Set even when zoom is off, so a two-finger touch never counts as a tap.
			moved = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			// startDistance > 0 avoids dividing by zero and stops zoom after one finger lifts or
			// when zoom was off at the second down.
			if (zoomEnabled && e.getPointerCount() >= 2 && startDistance > 0) {
				// With startScale 1 and the fingers going from 100 to 300 px apart, the target is
				// 3. At 500 px apart it is 5, clamped to 4. by is the step from the current scale
				// to the target.
				float target = Math.max(minScale, Math.min(maxScale, startScale * distance(e) / startDistance));
				float by = target / scale();
				matrix.postScale(by, by, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
			} else if (e.getPointerCount() == 1) {
				float dx = e.getX() - lastX;
				float dy = e.getY() - lastY;
				// Moves of 2 px or less count as jitter and keep the gesture a tap, though they
				// still move the image.
				if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
					moved = true;
				}
				matrix.postTranslate(dx, dy);
				lastX = e.getX();
				lastY = e.getY();
			}
			updateImageMatrix(matrix);
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			startDistance = 0;
			// The pointer that stays becomes the anchor for the next drags, so the image does not
			// jump when one finger is left.
			int stay = e.getActionIndex() == 0 ? 1 : 0;
			lastX = e.getX(stay);
			lastY = e.getY(stay);
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved && closeListener != null) {
				closeListener.onClose();
			}
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}
}
