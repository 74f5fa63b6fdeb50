/*
 * Binds one image of a photo grid. Each bind sizes the thumbnail to a square cell, a third of the
 * screen width in portrait or a quarter in landscape, and loads the image through a loader built
 * on the shared thumbnail cache. When the grid is selectable it also shows a check mark, and it
 * darkens the picture while the item is selected. Taps on the picture and on the check mark reach
 * the listener as actions 0 and 1. onEvent flips the selected flag, which takes effect on the next
 * bind.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.ImageItem;
import com.elmetia.sdk.R;

public class AlbumItem extends AbstractItem {

    /**
     * Read only while binding; onEvent changes it, so a new value shows only after the row is
     * bound again.
     */
    public boolean selected;
    /**
     * When false, the check mark is hidden and no check-mark click listener is attached.
     */
    public boolean selectable;

    public AlbumItem(ItemActionListener listener, ImageItem imageItem, boolean selectable) {
        layoutRes = R.layout.kryptanium_adapter_item_album;
        super.setListener(listener);
        this.selectable = selectable;
        this.model = imageItem;
        // The loader wraps the shared thumbnail cache and is given the default app icon as its
        // default image.
        ImageCacheManager manager = ImageCacheManager.getInstance();
        com.elmetia.af.image.ImageLoader cache = manager.getThumbnailCache();
        lifecycle = new ImageLoader(this, cache);
        lifecycle.setDefaultImage(R.drawable.kryptanium_default_icon_app);
    }

    @Override
    public Object createTag(View c) {
        final AlbumViewHolder holder = new AlbumViewHolder();
        holder.root = c;
        holder.thumbnail = (ImageView) c.findViewById(R.id.kryptanium_imageview_thumbnail);
        holder.checkMark = (ImageView) c.findViewById(R.id.kryptanium_album_check);

        return holder;
    }

    @Override
    public void onBound(Object tag, boolean scrollFast) {
        ImageItem item = (ImageItem) model;
        final AlbumViewHolder holder = (AlbumViewHolder) tag;
        // Cell edge in pixels is the ScreenInfo width divided by the column count, e.g. 1080 / 3 =
        // 360 in portrait or 1920 / 4 = 480 in landscape; both operands are int, so the quotient
        // is already truncated before 0.5 is added.
        int numColumns = 3;
        Resources r = SdkCore.getCurrentContext().getResources();
        if(r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            numColumns = 4;
        }
        ViewGroup.LayoutParams lp = holder.thumbnail.getLayoutParams();
        lp.width = lp.height = (int)(ScreenInfo.bounds.width() / numColumns + 0.5);
        if (model != null && !TextUtils.isEmpty(item.path)) {
            if (!selectable) {
                holder.checkMark.setVisibility(View.GONE);
                // The last argument is true only when the list is not scrolling fast.
                lifecycle.loadSizedImage(item.path, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, holder.thumbnail, !scrollFast);
            } else {
                holder.checkMark.setVisibility(View.VISIBLE);
                lifecycle.loadSizedImage(item.path, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, holder.thumbnail, !scrollFast);
                // A selected item gets the darkening matrix; an unselected one has its filter
                // cleared, so a drawable does not keep a filter set by an earlier bind.
                if (selected) {
                    ColorMatrix matrix = new ColorMatrix();
                    applyColorMatrix(holder.thumbnail, matrix);
                } else {
                    applyColorMatrix(holder.thumbnail, null);
                }
                holder.checkMark.setSelected(selected);
            }
        } else {
            if (selectable) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }
            // With no model or an empty path, nothing is loaded and the default icon bitmap is set
            // directly.
            Bitmap defaultIcon = ((BitmapDrawable) SdkCore.getCurrentContext().getResources().getDrawable(R.drawable.kryptanium_default_icon_app)).getBitmap();
            holder.thumbnail.setImageBitmap(defaultIcon);
        }

        // The listener is replaced on every bind, so a reused view reports the model it shows now.
        holder.thumbnail.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(0, model);
            }
        });

        if (selectable) {
            holder.checkMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the check mark's look is cleared here; the selected field itself
                    // changes only through onEvent.
                    holder.checkMark.setSelected(false);
                    notifyListener(1, model);
                }
            });
        }
    }

    /**
     * Works on the ImageView's current drawable, so a drawable must already be set. With a matrix,
     * each RGB channel gets an offset of (1.3888888 × -0.5 + 0.5) × 255 ≈ -49.6, lowering every
     * colour by about 50 of 255 while alpha is left alone. With null the filter is removed.
     */
    public void applyColorMatrix(ImageView imageView, ColorMatrix cm) {
        Drawable drawable = imageView.getDrawable();
        if (cm == null) {
            drawable.setColorFilter(null);
        } else {
            float f = -0.5f;
            float intensity = (1.3888888f * f + 0.5f) * 255f;
            cm.set(new float[]{
                    1, 0, 0, 0, intensity,
                    0, 1, 0, 0, intensity,
                    0, 0, 1, 0, intensity,
                    0, 0, 0, 1, 0
            });
            drawable.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        drawable.invalidateSelf();
    }

    /**
     * Action 2 clears the selection and action 3 sets it; any other code is ignored.
     */
    @Override
    public void onEvent(int action, int position, Object param) {
        switch (action) {
            case 2:
                selected = false;
                break;
            case 3:
                selected = true;
                break;
            default:
                break;
        }
    }

    static class AlbumViewHolder {
        ImageView thumbnail;
        ImageView checkMark;
        View root;
    }

}
