/*
 * Shows a KTRewardItem as an icon, a name and an "x"-prefixed quantity. The constructor installs
 * an ImageLoader subclass that rounds the corners of each loaded bitmap before the base loader
 * displays it. No listener is set, and no click handler is attached.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;
import com.elmetia.af.image.ImageUtil;

@SuppressLint("NewApi")
public class RewardItemAdapter extends AbstractItem {

	public RewardItemAdapter(KTRewardItem item) {
		layoutRes = R.layout.kryptanium_adapter_item_redemption;
		model = item;
		// The returned instance is not kept; only the thumbnail cache fetched below is used.
		ImageCacheManager.getInstance();
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache()) {

			@Override
			public void onImageLoaded(View targetView, Bitmap bitmap, String uri) {
				// Rounds the bitmap's corners with radius 7.0F, then passes the result on to the
				// base handling.
				super.onImageLoaded(targetView, ImageUtil.roundCorners(bitmap, 7.0F), uri);
			}

		};
	}

	@Override
	public Object createTag(View view) {
		RewardItemHolder holder = new RewardItemHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		holder.name = (TextView) view.findViewById(R.id.kt_item_name);
		holder.value = (TextView) view.findViewById(R.id.kt_item_value);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		RewardItemHolder holder = (RewardItemHolder) tag;
		KTRewardItem item = (KTRewardItem) model;
		// A null or empty icon URL shows a fixed drawable instead of loading an image.
		if(item.getIcon()!=null && !"".equals(item.getIcon())){
			String url = AppUtils.buildImageUrl(item.getIcon(), AppConfig.smallIconSize, AppConfig.smallIconSize);
			// Requests the icon at AppConfig.smallIconSize, with the third argument false while
			// the list is scrolling.
			lifecycle.load(url, holder.icon, !scrolling);
		}else{
			holder.icon.setImageResource(R.drawable.kryptanium_corner_bg_white_dx);
		}
		holder.name.setText(item.getName());
		// A value of 5, for example, is shown as "x5".
		holder.value.setText("x" + item.getValue());
	}

	static class RewardItemHolder {
		ImageView icon;
		TextView name;
		TextView value;
	}

}
