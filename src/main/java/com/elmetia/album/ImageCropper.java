/*
 * Lets the user pan and zoom one image under a fixed mask, then cuts out the part of the bitmap
 * the mask covers. The image comes from the page extras as a bitmap, raw bytes or a file path;
 * bytes and paths are decoded on a background executor and handed back to the main looper.
 * showBitmap builds the mask and stores its size in cropRect, which getMaskRect needs, so the mask
 * math works only after an image has been shown and imageReady is set. adjustImageMatrix scales
 * and shifts the image until it covers the mask. cropAndReturn maps the mask back to bitmap pixels
 * and posts the result as notification 3010.
 */
package com.elmetia.album;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmetia.common.AppUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

@TargetApi(8)
public class ImageCropper extends BasePage {

    /**
     * Raw encoded image bytes from the "image_data" extra; decoded only when no ready bitmap was
     * passed.
     */
    public byte[] imageData;
    /**
     * Ready bitmap from the "image" extra; it takes priority over imageData and options.path.
     */
    public Bitmap sourceBitmap;
    /**
     * Crop settings: aspectRatio limits the clamped crop size, sampleSize goes to the mask
     * builder, and path is the last image source tried.
     */
    public CropOptions options;
    /**
     * Mask area returned by ImageUtil.createShapeMask. Only its width and height are used, to
     * center the mask on the screen, and it stays null until showBitmap runs.
     */
    public Rect cropRect;
    /**
     * Set once the first bitmap is shown; cropAndReturn does nothing until then.
     */
    public boolean imageReady;

    /**
     * A null extras map leaves all three sources null, and onViewCreated then reads options.path,
     * so callers must pass at least options.
     */
    public ImageCropper(Context context, Intent caller, HashMap<String, Object> extras) {
        super(context, caller, extras);
        if (extras != null) {
            this.imageData = (byte[]) extras.get("image_data");
            this.sourceBitmap = (Bitmap) extras.get("image");
            this.options = (CropOptions) extras.get("options");
        }
    }

    @Override
    public void configurePage(PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kt_image_crop;
        config.pageId = "change_avatar";
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.hasLeftButton = true;
        // The title bar check button runs cropAndReturn, which ignores taps until an image is
        // ready.
        config.titleBarConfig.addButton(R.drawable.kryptanium_icon_checked, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ImageCropper.this.cropAndReturn();
            }

        }, 1001, false);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // Near-opaque black backdrop (alpha 245 of 255) behind the movable image.
        view.setBackgroundColor(Color.argb(245, 0, 0, 0));
        YoMoveImage imageView = (YoMoveImage) view.findViewById(R.id.kt_image);
        // Clears any earlier bitmap so nothing stale shows while a background decode runs.
        imageView.setImageBitmap(null);
        // Zoom limits for the gesture view, from one fifth up to sixteen times.
        imageView.minScale = 0.2f;
        imageView.maxScale = 16;
        // Sources are tried in order: a ready bitmap, then raw bytes, then a file path. Only the
        // first one present is used.
        if (sourceBitmap != null) {
            this.showBitmap(sourceBitmap);
        } else if (imageData != null) {
            ImageUtil.getDefaultExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    // The handler is bound to the main looper so that showBitmap, which touches
                    // views, runs on the UI thread with the decoded bitmap as the message object.
                    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Bitmap bitmap1 = (Bitmap) message.obj;
                            ImageCropper.this.showBitmap(bitmap1);
                            return false;
                        }
                    });
                    handler.obtainMessage(0, bitmap).sendToTarget();
                }
            });
        } else if (this.options.path != null) {
            ImageUtil.getDefaultExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Loads the file through ImageUtil.optimizeBitmap with a 1440 by 1440 target.
                    final Bitmap bitmap = ImageUtil.optimizeBitmap(ImageCropper.this.options.path, 1440, 1440);
                    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            Bitmap bitmap2 = (Bitmap) msg.obj;
                            // The decode may finish after the page is gone, so the result is
                            // dropped for a destroyed page. A null bitmap calls the base animateIn
                            // instead of showing anything.
                            if (!ImageCropper.this.isDestroyed()) {
                                if (bitmap2 == null) {
                                    ImageCropper.super.animateIn(ImageCropper.this.context);
                                } else {
                                    ImageCropper.this.showBitmap(bitmap2);
                                }
                            }
                            return false;
                        }

                    });
                    handler.obtainMessage(0, bitmap).sendToTarget();
                }
            });
        }
        // The page is shown right away; background decodes fill in the image later.
        super.show();
    }

    public void showBitmap(Bitmap bitmap) {
        YoMoveImage imageView = (YoMoveImage) rootView.findViewById(R.id.kt_image);
        imageView.setImageBitmap(bitmap);
        imageView.setFit(true, ScreenInfo.bounds.width(), ScreenInfo.bounds.height());

        ImageView mask = (ImageView) rootView.findViewById(R.id.kt_image_mask);
        int w = ScreenInfo.bounds.width();
        int h = ScreenInfo.bounds.height();
        // Square mask edge: the shorter screen side less a 50 dp margin on each side. On a 1080 by
        // 1920 screen at 3 pixels per dp this is 1080 - 300 = 780.
        int maskSize = Math.min(w, h) - (ViewUtils.dpToPx(context, 50.0F) * 2);
        int shapeType = 0;

        View top = rootView.findViewById(R.id.kt_image_mask_top);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) top.getLayoutParams();
        layoutParams.width = w;
        // Shift binds looser than minus, so this is (h - maskSize) / 2. That is the top spacer
        // that centers the mask vertically, 570 in the example above.
        layoutParams.height = h - maskSize >> 1;
        top.setLayoutParams(layoutParams);
        // Returns the mask bitmap at index 0 and the crop area at index 1. The last argument is
        // the overlay color, black at alpha 0x7f.
        Object[] objs = ImageUtil.createShapeMask(context, options.sampleSize, w, maskSize, options.aspectRatio, shapeType, 0x7f000000);
        cropRect = (Rect) objs[1];
        layoutParams = (LinearLayout.LayoutParams) mask.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = maskSize;
        mask.setLayoutParams(layoutParams);
        mask.setImageBitmap((Bitmap) objs[0]);

        // Fits the new image over the mask before cropping is allowed.
        this.adjustImageMatrix(0);
        this.imageReady = true;
    }

    /**
     * Operator 0 scales then repositions, 1 only scales and 2 only repositions; any other value
     * does nothing. Work happens only when the image leaves part of the mask uncovered.
     */
    public void adjustImageMatrix(int operator) {
        Rect maskRect = this.getMaskRect();
        Rect imageRect = this.getImageRect();
        Rect intersection = new Rect();
        intersection.setIntersect(maskRect, imageRect);
        // 判断图片是否盖满了相框
        if (!maskRect.equals(intersection)) {
            YoMoveImage imageView = (YoMoveImage) rootView.findViewById(R.id.kt_image);
            Matrix matrix = imageView.getImageMatrix();
            switch (operator) {
                case 0:
                case 1: {
                    int maskWidth = maskRect.width();
                    // Compares the image's shorter on-screen side with the mask width, so a wide
                    // image is scaled by its height.
                    int imageWidth = Math.min(imageRect.width(), imageRect.height());
                    if (imageWidth < maskWidth) {
                        // This equals maskWidth / imageWidth. A 600 pixel side under a 780 pixel
                        // mask gives 1 + 180 / 600 = 1.3, which makes that side 780.
                        float scale = 1 + ((float) (maskWidth - imageWidth)) / ((float) imageWidth);
                        matrix.postScale(scale, scale);
                    }

                    // 完成缩放后执行位置检测
                    if (operator == 0) {
                        // postScale has no pivot, so it scales about the view origin and moves the
                        // image. This second pass then pulls the edges back over the mask.
                        this.adjustImageMatrix(2);
                    }
                    break;
                }
                case 2: {
                    // Each image edge that sits inside the mask is shifted out to the matching
                    // mask edge.
                    if (imageRect.top > maskRect.top) {
                        matrix.postTranslate(0, maskRect.top - imageRect.top);
                    }
                    if (imageRect.left > maskRect.left) {
                        matrix.postTranslate(maskRect.left - imageRect.left, 0);
                    }
                    if (imageRect.right < maskRect.right) {
                        matrix.postTranslate(maskRect.right - imageRect.right, 0);
                    }
                    if (imageRect.bottom < maskRect.bottom) {
                        matrix.postTranslate(0, maskRect.bottom - imageRect.bottom);
                    }
                    break;
                }
                default:
                    break;
            }
            imageView.updateImageMatrix(matrix);
        }
    }

    @Override
    public void initialize(Context context) {
        // Drops the source references and frees the large-image cache before the base class
        // initializes.
        this.imageData = null;
        this.options = null;
        ImageCacheManager.getInstance();
        ImageCacheManager.releaseLargeImageCache();
        super.initialize(context);
    }

    /**
     * Screen-centered rectangle with cropRect's size. With a 1080 by 1920 screen and a 780 square
     * it spans 150,570 to 930,1350. It throws if called before showBitmap sets cropRect.
     */
    public Rect getMaskRect() {
        Rect rect = new Rect();
        int w = ScreenInfo.bounds.width();
        int h = ScreenInfo.bounds.height();
        int maskWidth = cropRect.width();
        int maskHeight = cropRect.height();
        rect.left = (w - maskWidth) >> 1;
        rect.top = (h - maskHeight) >> 1;
        rect.right = rect.left + maskWidth;
        rect.bottom = rect.top + maskHeight;
        return rect;
    }

    /**
     * On-screen bounds of the bitmap, taken from the matrix translation and scale; skew and
     * rotation entries are ignored. The offset is truncated and the size rounded, and the drawable
     * must be a BitmapDrawable.
     */
    public Rect getImageRect() {
        YoMoveImage imageView = (YoMoveImage) rootView.findViewById(R.id.kt_image);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect rect = new Rect();
        float[] matrixValues = new float[9];
        Matrix matrix = imageView.getImageMatrix();
        matrix.getValues(matrixValues);
        rect.top = Float.valueOf(matrixValues[Matrix.MTRANS_Y]).intValue();
        rect.left = Float.valueOf(matrixValues[Matrix.MTRANS_X]).intValue();
        rect.bottom = rect.top + Math.round(h * matrixValues[Matrix.MSCALE_Y]);
        rect.right = rect.left + Math.round(w * matrixValues[Matrix.MSCALE_X]);
        return rect;
    }

    /**
     * Crops only when the mask lies wholly inside the image. Otherwise it re-runs
     * adjustImageMatrix(0) so the image covers the mask and the user can try again.
     */
    public void cropAndReturn() {
        if (!this.imageReady) {
            return;
        }
        YoMoveImage imageView = (YoMoveImage) rootView.findViewById(R.id.kt_image);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        float[] matrixValues = new float[9];
        Matrix matrix = imageView.getImageMatrix();
        matrix.getValues(matrixValues);

        Rect imageRect = this.getImageRect();
        Rect intersection = new Rect();
        Rect maskRect = this.getMaskRect();
        if (intersection.setIntersect(imageRect, maskRect) && intersection.equals(maskRect)) {
            int x = intersection.left - imageRect.left;
            int y = intersection.top - imageRect.top;
            int cropWidth = intersection.width();
            int cropHeight = intersection.height();
            // Converts screen offsets to bitmap pixels by dividing by the scale. An image left of
            // 100 at scale 2 under a mask left of 150 gives x = 50 / 2 = 25.
            x = Math.round(x / matrixValues[Matrix.MSCALE_X]);
            y = Math.round(y / matrixValues[Matrix.MSCALE_Y]);
            cropWidth = Math.round(cropWidth / matrixValues[Matrix.MSCALE_X]);
            cropHeight = Math.round(cropHeight / matrixValues[Matrix.MSCALE_Y]);
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // Rounding can push the size past the bitmap, so each axis is clamped and the other is
            // recomputed from aspectRatio, truncated.
            if (cropWidth > bw) {
                cropWidth = bw;
                cropHeight = (int) (cropWidth / this.options.aspectRatio);
            }
            if (cropHeight > bh) {
                cropHeight = bh;
                cropWidth = (int) (cropHeight * this.options.aspectRatio);
            }
            Bitmap copy = null;
            // createBitmap rejects a region outside the source bitmap with
            // IllegalArgumentException, which ends in a toast and no result.
            try {
                copy = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
            } catch (IllegalArgumentException ex) {
                AppUtils.showToast("Invalid Image");
                return;
            }
            // Delivers the cropped copy through notification 3010, which PhotoSelector observes,
            // then runs the base animateIn.
            Notification notification = new Notification(3010);
            notification.firstObject = copy;
            NotificationCenter.postNotification(notification);
            super.animateIn(context);
        } else {
            this.adjustImageMatrix(0);
        }
    }

    /**
     * Parameters PhotoSelector passes to this page. aspectRatio is width over height, as the
     * clamping in cropAndReturn shows, so the default 1 means a square crop.
     */
    public static class CropOptions {
        public float aspectRatio = 1;
        public int sampleSize = 1;
        public String path;
    }

}
