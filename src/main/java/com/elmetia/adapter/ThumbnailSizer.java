/*
 * Base for items that size an image view from the image's own width and height. The longer side is
 * capped at 160dp and the aspect ratio is kept.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.util.ViewUtils;

public abstract class ThumbnailSizer extends AbstractItem {

    public boolean flagged;

    /**
     * There are three cases for image size:
     * 1.both w and h less than 160dp
     * 2.w>h and w>160
     * 3.w<h and h>160
     */
    public void fitToBounds(View thumbnailView,int width,int height) {
        // The cap is in pixels, but the comparisons below test the raw width and height against
        // 160, not against this pixel value.
        int maxWidth = ViewUtils.dpToPx(SdkCore.getCurrentContext(), 160);
        ViewGroup.LayoutParams layoutParams = thumbnailView.getLayoutParams();
        // Example: 320×160 gives ratio 2, so the view becomes maxWidth wide and maxWidth / 2 high;
        // 100×400 gives ratio 4, so it becomes maxWidth / 4 wide and maxWidth high.
        if (width > height) {
            if (width > 160L) {
                float ratio = (float) width / height;
                layoutParams.width = maxWidth;
                layoutParams.height = (int) (maxWidth / ratio);
                thumbnailView.setLayoutParams(layoutParams);
                return;
            }
        }else if (width < height){
            if (height > 160L) {
                float ratio = (float) height / width;
                layoutParams.width = (int) (maxWidth / ratio);
                layoutParams.height = maxWidth;
                thumbnailView.setLayoutParams(layoutParams);
                return;
            }
        }
        // Reached for squares and for images whose longer side is at most 160. A square wider than
        // 160 gets maxWidth on both sides; otherwise each side is read as dp, so 100×50 becomes
        // 100dp by 50dp converted to pixels.
        if (width > 160L) {
            layoutParams.width = layoutParams.height = maxWidth;
        }else {
            layoutParams.width = ViewUtils.dpToPx(SdkCore.getCurrentContext(), width);
            layoutParams.height = ViewUtils.dpToPx(SdkCore.getCurrentContext(), height);
        }
        thumbnailView.setLayoutParams(layoutParams);
    }

}
