/*
 * Builds one cell of an image-picking grid. createTag finds the cell's views once and returns them
 * as the tag that onBound later receives. onBound makes the thumbnail square and shows the item's
 * bitmap. If the item has a path, it shows the delete button and loads the path through the
 * thumbnail cache; otherwise it hides the delete button. Taps report code 0 from the delete button
 * and code 1 from the thumbnail through notifyListener, always passing the bound model.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.image.ImageLoader;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.ImageItem;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.ImageSelectPage;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.StateImageView;

public class AddImageThumbnailAdapter extends AbstractItem {
    public AddImageThumbnailAdapter(ItemActionListener itemActionListener, ImageItem info) {
        this.layoutRes = R.layout.kryptanium_add_image_thumbnail_item_layout;
        this.setListener(itemActionListener);
        this.model = info;
        // The loader is tied to this item and the shared thumbnail cache, and onBound reuses it on
        // every bind.
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
    }

    @Override
    public Object createTag(View view) {
        ThumbnailHolder holder = new ThumbnailHolder();
        holder.rootView = view;
        holder.thumbnailImage= (ImageView)view.findViewById(R.id.kryptanium_image_thumbnail);
        holder.deleteButton = (StateImageView)view.findViewById(R.id.kryptanium_image_thumbnail_delete);
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean resume) {
        final ThumbnailHolder holder = (ThumbnailHolder)tag;
        final ImageItem info = (ImageItem)model;
        ViewGroup.LayoutParams params = holder.thumbnailImage.getLayoutParams();
        // The screen width, less a 24 dp margin, is split across the picker's columns, then 0.5 is
        // added and 5 px taken off. For example, with a 1080 px screen, 72 px for 24 dp and 4
        // columns: 1008/4 = 252, plus 0.5 minus 5 is 247.5, which the cast truncates to 247.
        int size = (int)((ScreenInfo.bounds.width()- ViewUtils.dpToPx(SdkCore.getCurrentContext(),24))/ImageSelectPage.columnCount+0.5-5);
        params.height = params.width = size;
        // The stored bitmap is shown first; for items with a path, loadImage below may replace it.
        holder.thumbnailImage.setImageBitmap(info.bitmap);
        if(!TextUtils.isEmpty(info.path)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Requests the image at albumThumbnailSize in both dimensions, crop-centred by the
            // scale type set just above.
            lifecycle.loadImage(info.path,
                    AppConfig.albumThumbnailSize,AppConfig.albumThumbnailSize,
                    holder.thumbnailImage,!resume);
        }else{
            holder.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // 0: remove the image, 1: change the image
        holder.deleteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(0, model);
            }
        });
        holder.thumbnailImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(1, model);
            }
        });
    }

    /**
     * Filled once by createTag and handed back to onBound as its tag, so the views are not
     * searched for on every bind.
     */
    static class ThumbnailHolder{
        View rootView;
        ImageView  thumbnailImage;
        StateImageView deleteButton;
    }
}
