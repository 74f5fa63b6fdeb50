/*
 * A Gallery that shifts each child sideways, pushes it back in depth and, on API 15 and below,
 * fades it, all according to how far its center lies from the gallery's center. On API 15 and
 * below, static transformations are turned on and getChildStaticTransformation writes a camera
 * matrix and an alpha into the Transformation. On newer APIs, drawChild builds the same camera
 * translation and concatenates it onto the canvas around the child's draw. In both paths, an
 * offset ratio clamped to -1..1 sets the strength of the effect.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class RecycleGallery extends Gallery {

    /**
     * Reused for every child in drawChild; each use rebuilds the matrix, because camera.getMatrix
     * overwrites it.
     */
    Camera camera = new Camera();
    Matrix matrix = new Matrix();
    public RecycleGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getChildStaticTransformation only does work on these APIs; drawChild handles newer ones.
        if (Build.VERSION.SDK_INT <= 15) {
            setStaticTransformationsEnabled(true);
        }
    }

    public RecycleGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= 15) {
            setStaticTransformationsEnabled(true);
        }
    }

    private RecycleGallery(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT <= 15) {
            setStaticTransformationsEnabled(true);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        if (Build.VERSION.SDK_INT <= 15) {
            transformation.clear();
            transformation.setTransformationType(Transformation.TYPE_MATRIX);

            final int galleryCenterX = getCenterX();
            final int childCenterX = getViewCenterX(child);

            // 计算偏移比率,用于正确应用效果.
            final float offsetRatio = Math.max(Math.min((childCenterX- galleryCenterX) / (galleryCenterX * 1.0f), 1.0f), -1.0f);

            applyCameraTransform(child, transformation, offsetRatio);
            return true;
        }

        return false;
    }

    /**
     * 获取Gallery水平中轴线的x轴坐标
     */
    private int getCenterX() {
        // The shift binds after the subtraction. With width 1000 and padding 20 on the left and 40
        // on the right, this gives (940 >> 1) + 20 = 490.
        return (getWidth() - getPaddingLeft() - getPaddingRight() >> 1) + getPaddingLeft();
    }

    /**
     * 获取指定view的水平中轴线坐标
     */
    private static int getViewCenterX(View view) {
        return view.getLeft() + (view.getWidth() >> 1);
    }

    private float getOffsetRatio(View view) {
        final int galleryCenterX = getCenterX();
        final int childCenterX = getViewCenterX(view);
        return Math.max(Math.min((childCenterX - galleryCenterX) / (galleryCenterX * 1.0f), 1.0f), -1.0f);
    }

    private static void applyCameraTransform(View child, Transformation transformation, float offsetRatio) {
        // Uses its own Camera, so the shared fields are left untouched on this path.
        final Camera camera = new Camera();
        camera.save();
        final Matrix matrix = transformation.getMatrix();
        final int childHeight = child.getMeasuredHeight()  >> 1;
        final int childWidth = child.getMeasuredWidth() >> 1;
        // At a ratio of 0.5, the child moves -25 along x and 100 along z; the sign of the x shift
        // is the opposite of the ratio's.
        camera.translate(-offsetRatio * 50 , 0, Math.abs(offsetRatio)*200);
        camera.getMatrix(matrix);
        // The pre- and post-translation apply the camera transform about the child's center
        // instead of its top-left corner.
        matrix.preTranslate(-childWidth, -childHeight);
        matrix.postTranslate(+childWidth, +childHeight);
        camera.restore();
        // The alpha falls from 1 at the center to 2/3 at a ratio of plus or minus 1.
        transformation.setAlpha(1-Math.abs(offsetRatio)/3);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result;
        if (Build.VERSION.SDK_INT > 15) {
            final float offsetRatio = getOffsetRatio(child);
            // Adds the child's left because this canvas is in the gallery's coordinates; the
            // vertical pivot is half the child's height, measured from y 0.
            final int childCenterX = child.getLeft() + (child.getMeasuredWidth() >> 1);
            final int childCenterY = child.getMeasuredHeight() >> 1;
            camera.save();
            camera.translate(-offsetRatio * 50 , 0, Math.abs(offsetRatio) * 200);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-childCenterX, -childCenterY);
            matrix.postTranslate(childCenterX, childCenterY);
            // Saving and restoring the canvas confines the matrix to this one child's draw.
            final int saveCount = canvas.save();
            canvas.concat(matrix);
            result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(saveCount);

        } else {
            result = super.drawChild(canvas, child, drawingTime);
        }

        return result;
    }

    /**
     * Builds the same matrix as drawChild into the shared field, without drawing.
     */
    private void transformChild(View view, float offsetRatio) {
        final int childCenterX = view.getLeft() + (view.getMeasuredWidth() >> 1);
        final int childCenterY = view.getMeasuredHeight() >> 1;
        camera.save();
        camera.translate(-offsetRatio * 50 , 0, Math.abs(offsetRatio) * 200);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-childCenterX, -childCenterY);
        matrix.postTranslate(childCenterX, childCenterY);
    }
}
