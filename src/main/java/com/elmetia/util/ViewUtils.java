/*
 * Static view helpers. They cover preset animations chosen by integer code, dp and px conversion,
 * soft keyboard show and hide, and dialog dismissal that swallows errors. They also fit a drawable
 * into an ImageView with a matrix and build a rectangle path with individually rounded corners.
 * The methods are independent, except that fitImageMatrix calls dpToPx and the slide animations
 * share one static linear interpolator.
 */
package com.elmetia.util;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ViewUtils {

	public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

	/**
	 * Unknown codes return null. Codes 1 and 2 fade in and out over 400 ms, and 0 spins forever
	 * about the centre. Codes 6 and 7 grow from and shrink to the centre in 350 ms. The remaining
	 * codes are 500 ms slides measured in the view's own size.
	 */
	public static final Animation createAnimation(int animType) {
		Animation animation = null;
		switch (animType) {
		case 1:
			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(400);
			break;
		case 2:
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(400);
			break;
		case 0:
			// 3600 degrees over 20000 ms gives 180 degrees per second.
			animation = new RotateAnimation(0, 360 * 10, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setDuration(20000);
			break;
		case 6:
			animation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(350);
			break;
		case 7:
			animation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(350);
			break;
		// Codes 11 and 9 slide out to the right and to the left by one width.
		case 11: {
			TranslateAnimation aniout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniout.setDuration(500);
			aniout.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniout;
		}
			break;
		case 9: {
			TranslateAnimation aniout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniout.setDuration(500);
			aniout.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniout;
		}
			break;
		// Codes 10 and 8 slide in from the right and from the left.
		case 10: {
			TranslateAnimation aniin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniin.setDuration(500);
			aniin.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniin;
		}
			break;
		case 8: {
			TranslateAnimation aniin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniin.setDuration(500);
			aniin.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniin;
		}
			break;
		// Code 13 slides out upward, and code 12 slides in from above.
		case 13: {
			TranslateAnimation aniout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			aniout.setDuration(500);
			aniout.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniout;
		}
			break;
		case 12: {
			TranslateAnimation aniin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniin.setDuration(500);
			aniin.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniin;
		}
			break;
		// Codes 15 and 14 move two heights down and back up, which is twice the view's own height.
		case 15: {
			TranslateAnimation aniout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f);
			aniout.setDuration(500);
			aniout.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniout;
		}
			break;
		case 14: {
			TranslateAnimation aniin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniin.setDuration(500);
			aniin.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniin;
		}
			break;
		// Code 16 has zero travel and falls through to default, which only breaks.
		case 16: {
			TranslateAnimation aniin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			aniin.setDuration(500);
			aniin.setInterpolator(LINEAR_INTERPOLATOR);
			animation = aniin;
		}
		default:
			break;
		}

		return animation;
	}

	/**
	 * Rounds to the nearest integer by adding 0.5 before truncation; for example, 11 dp at density
	 * 1.5 gives 16.5 + 0.5 and returns 17.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Same rounding; 17 px at density 1.5 gives 11.33 + 0.5 and returns 11.
	 */
	public static int pxToDp(Context context, float px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static void hideKeyboard(View targetView) {
		if (targetView != null) {
			InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// isActive without a view asks whether any view is active in the input method.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	public static void showKeyboard(View targetView) {
		if (targetView != null) {
			InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.showSoftInput(targetView, 0);
			}
		}
	}

	/**
	 * Errors from dismiss, such as a window that is no longer attached, are swallowed.
	 */
	public static void dismissDialog(Dialog mDialog) {
		if (mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Returns {scale, left, top}. The image is scaled so it exceeds neither its dp-scaled
	 * intrinsic size nor the target box, then centred. A zero size falls back to the view size,
	 * then the parent size, then the screen size.
	 */
	public static float[] fitImageMatrix(Context context, ImageView view, Matrix m, int width, int height) {

		if (m == null) {
			m = new Matrix();
		}

		view.setScaleType(ImageView.ScaleType.MATRIX);

		if (width == 0 || height == 0) {
			width = view.getWidth();
			height = view.getHeight();
			if (width == 0 || height == 0) {
				View parent = (View) view.getParent();
				if (parent != null) {
					width = parent.getWidth();
					height = parent.getHeight();
				}
			}
			if (width == 0 || height == 0) {
				DisplayMetrics dm = view.getResources().getDisplayMetrics();
				if (width == 0) {
					width = dm.widthPixels;
				}
				if (height == 0) {
					height = dm.heightPixels;
				}
			}
		}

		// Requires the view to already hold a drawable.
		int imgWidth = view.getDrawable().getIntrinsicWidth();
		int imgHeight = view.getDrawable().getIntrinsicHeight();
		// Example: a 200 px wide image at density 2 in a box 300 wide gives min(400, 300) / 200 =
		// 1.5.
		float scaleX = Math.min((float) dpToPx(context, imgWidth), (float) width) / imgWidth;
		float scaleY = Math.min((float) dpToPx(context, imgHeight), (float) height) / imgHeight;
		float factor = Math.min(scaleX, scaleY);

		m.postScale(factor, factor);

		float left = (width - imgWidth * factor) / 2;
		if (left < 0) {
			left = 0;
		}
		float top = (height - imgHeight * factor) / 2;
		if (top < 0) {
			top = 0;
		}

		m.postTranslate(left, top);
		view.setImageMatrix(m);

		float[] ret = new float[3];
		ret[0] = factor;
		ret[1] = left;
		ret[2] = top;

		return ret;
	}

	/**
	 * The path starts on the right edge just below the top corner and runs up, left, down and
	 * right. Each flag rounds one corner with a quadratic curve whose control point is the square
	 * corner; otherwise two straight legs meet in a sharp corner.
	 */
	public static Path createRoundRectPath(float left, float top, float right, float bottom, float rx, float ry, boolean tl, boolean tr, boolean br,
			boolean bl) {
		// create a new path object
		Path path = new Path();

		// avoid invalid values
		if (rx < 0)
			rx = 0;
		if (ry < 0)
			ry = 0;
		float width = right - left;
		float height = bottom - top;
		// Radii are capped at half the size so opposite corners never overlap; for example, width
		// 40 with rx 30 gives rx 20 and no straight top edge.
		if (rx > width / 2)
			rx = width / 2;
		if (ry > height / 2)
			ry = height / 2;

		float widthMinusCorners = (width - (2 * rx));
		float heightMinusCorners = (height - (2 * ry));

		path.moveTo(right, top + ry);

		if (tr) {
			path.rQuadTo(0, -ry, -rx, -ry);// top-right corner
		} else {
			path.rLineTo(0, -ry);
			path.rLineTo(-rx, 0);
		}

		path.rLineTo(-widthMinusCorners, 0);

		if (tl) {
			path.rQuadTo(-rx, 0, -rx, ry); // top-left corner
		} else {
			path.rLineTo(-rx, 0);
			path.rLineTo(0, ry);
		}

		path.rLineTo(0, heightMinusCorners);

		if (bl) {
			path.rQuadTo(0, ry, rx, ry);// bottom-left corner
		} else {
			path.rLineTo(0, ry);
			path.rLineTo(rx, 0);
		}

		path.rLineTo(widthMinusCorners, 0);

		if (br) {
			path.rQuadTo(rx, 0, rx, -ry); // bottom-right corner
		} else {
			path.rLineTo(rx, 0);
			path.rLineTo(0, -ry);
		}

		path.rLineTo(0, -heightMinusCorners);

		path.close();// Given close, last lineto can be removed.

		return path;
	}
}
