/*
 * Builds one square cell of a video grid. Each cell shows duration, size in megabytes, a
 * thumbnail, an optional check mark and an overlay. Selection lives in the selected field, which
 * only onEvent changes: type 3 sets it and type 2 clears it. In selectable mode the next onBound
 * darkens the thumbnail's drawable through applyColorMatrix while selected. When withinLimit is
 * false, the overlay is shown and takes the taps instead of the thumbnail. Both the thumbnail and
 * the overlay report code 0, and the check mark reports code 1.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.TimeFormat;
import com.elmetia.image.ImageLoader;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.Author;
import com.elmetia.sdk.R;

public class VideoAdapter extends AbstractItem {
    /**
     * Read by onBound for the tint and the check state; changed only by onEvent.
     */
    public boolean selected;
    public boolean selectable;

    public VideoAdapter(ItemActionListener listener,Author info,boolean selectable) {
        this.layoutRes = R.layout.kt_adapter_item_video;
        this.setListener(listener);
        this.model = info;
        this.selectable = selectable;
        ImageCacheManager.getInstance();
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        // the thumbnail keeps a drawable while it loads (applyColorMatrix filters it)
        lifecycle.setDefaultImage(R.drawable.kryptanium_default_icon_app);
    }

    @Override
    public Object createTag(View view) {
        VideoHolder holder = new VideoHolder();
        holder.rootView = view;
        holder.thumbnailImage = (ImageView)view.findViewById(R.id.kt_imageview_thumbnail);
        holder.checkImage = (ImageView)view.findViewById(R.id.kt_video_check);
        holder.durationText = (TextView) view.findViewById(R.id.kt_vodie_info_time);
        holder.sizeText = (TextView) view.findViewById(R.id.kt_vodie_info_size);
        holder.overlayImage = (ImageView)view.findViewById(R.id.kt_imageview_thumbnail_overlay);
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean resume) {
        Author author = (Author) this.model;
        final VideoHolder holder = (VideoHolder)tag;
        String duration = TimeFormat.formatDuration(author.duration);
        holder.durationText.setText(duration);
        // Bytes are divided twice by 1024, rounded to one decimal place by scaling by ten. For
        // example, 5,400,000 bytes is 5.1498 MB, times 10 is 51.498, which rounds to 51, giving
        // "5.1M".
        double size = (double) Math.round(((double) author.size / 1024 / 1024) * 10) / 10;
        holder.sizeText.setText(size + "M");
        // Landscape uses 4 columns and any other orientation uses 3.
        int columnCount = SdkCore.getCurrentContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? 4:3;
        ViewGroup.LayoutParams params = holder.thumbnailImage.getLayoutParams();
        // For example, a 1080 px wide screen in portrait gives 1080/3 = 360, plus 0.5, truncated
        // to 360 px for both width and height.
        int width = (int)((ScreenInfo.bounds.width()/columnCount)+0.5);
        params.width = width;
        params.height = width;
        // The overlay gets the same square size so it covers the thumbnail exactly.
        ViewGroup.LayoutParams overlayParams = holder.overlayImage.getLayoutParams();
        overlayParams.width = width;
        overlayParams.height = width;
        // When there is an image URL, it is loaded at albumThumbnailSize in both dimensions.
        // Otherwise the default icon's bitmap is set directly.
        if(this.model!=null&& author.getImageUrl()!=null){
            if(!selectable) {
                holder.checkImage.setVisibility(View.GONE);
                lifecycle.loadImage(author.getImageUrl(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, holder.thumbnailImage, !resume);
            }
            else{
                holder.checkImage.setVisibility(View.VISIBLE);
                lifecycle.loadImage(author.getImageUrl(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, holder.thumbnailImage, !resume);
                // The tint is applied to whatever drawable the view holds right after loadImage is
                // requested. A null matrix removes any tint left from an earlier bind.
                if (selected) {
                    applyColorMatrix(holder.thumbnailImage, new ColorMatrix());
                } else {
                    applyColorMatrix(holder.thumbnailImage, null);
                }
                // The check mark's selected state mirrors the selected field from the last
                // onEvent.
                holder.checkImage.setSelected(selected);
            }
        }
        else{
            if(selectable){
                holder.checkImage.setVisibility(View.VISIBLE);

            }
            else {
                holder.checkImage.setVisibility(View.GONE);
            }
            // The cast needs the default icon resource to resolve to a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable)SdkCore.getCurrentContext().getResources().getDrawable(R.drawable.kryptanium_default_icon_app)).getBitmap();
            holder.thumbnailImage.setImageBitmap(bitmap);
        }
        // The overlay is visible only for videos that are not within the limit.
        if(author.withinLimit) {
            holder.overlayImage.setVisibility(View.GONE);
        }
        else{
            holder.overlayImage.setVisibility(View.VISIBLE);
        }
        // 0: thumbnail or overlay clicked, 1: check button clicked
        if(((Author) this.model).withinLimit) {
            holder.thumbnailImage.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyListener(0, model);
                }
            });
            if (selectable) {
                holder.checkImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check mark is cleared at once on tap. The selected field itself
                        // stays unchanged until onEvent delivers type 2 or 3.
                        holder.checkImage.setSelected(false);
                        notifyListener(1, model);
                    }
                });
            }
        }
        else{
            holder.overlayImage.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyListener(0,model);
                }
            });
        }

}


    /**
     * A null matrix clears the drawable's colour filter. Otherwise the given matrix is
     * overwritten, so its prior contents do not matter, with an offset added to red, green and
     * blue while alpha is left alone. The drawable is then invalidated so it redraws, and the view
     * must already hold a drawable.
     */
    public void applyColorMatrix(ImageView imageView, ColorMatrix matrix) {
        Drawable drawable = imageView.getDrawable();
        if (matrix == null) {
            drawable.setColorFilter(null);
        } else {
            // shifts every color channel down to darken the thumbnail
            final float trans = (1.3888888f * -0.5f + 0.5f) * 255;
            matrix.set(new float[] { 1, 0, 0, 0, trans,
                    0, 1, 0, 0, trans,
                    0, 0, 1, 0, trans,
                    0, 0, 0, 1, 0 });
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        drawable.invalidateSelf();
    }

    /**
     * Only the field changes here, so the cell shows the new state at its next onBound; other
     * types are ignored.
     */
    @Override
    public void onEvent(int type, int messageType, Object data) {
        switch (type){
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

    /**
     * Filled once by createTag and passed back to onBound as its tag.
     */
    static class VideoHolder{
        View rootView;
        ImageView  thumbnailImage;
        ImageView overlayImage;
        ImageView checkImage;
        TextView durationText;
        TextView sizeText;
    }
}
