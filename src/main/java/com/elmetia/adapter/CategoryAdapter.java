/*
 * Shows one category entry as a list row with an icon and a name. createTag looks the two views up
 * once per inflated row and keeps them in a CategoryViewHolder. onBound fills them from the
 * CategoryItem model each time the row is bound, fetching the icon from the thumbnail cache
 * through a callback. A click on the row reports action 2001 with the model to the listener given
 * at construction.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.SdkConfig.CategoryItem;
import com.elmetia.sdk.R;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.widget.KTRoundRectImageView;

public class CategoryAdapter extends AbstractItem{
	static class CategoryViewHolder {
		View itemView;
		KTRoundRectImageView icon;
		TextView name;
	}

	public CategoryAdapter(CategoryItem model, ItemActionListener listener) {
		this.model = model;
		super.setListener(listener);
		this.layoutRes = R.layout.kryptanium_hot_item_categories_layout;
	}

	@Override
	public Object createTag(View convertview) {
		CategoryViewHolder viewHolder = new CategoryViewHolder();
		viewHolder.itemView = convertview;
		viewHolder.icon = (KTRoundRectImageView) convertview.findViewById(R.id.kryptanium_hot_categories_icon);
		viewHolder.name = (TextView) convertview.findViewById(R.id.kryptanium_hot_categories_name);
		// The icon view's roundCorners flag is turned off for every row this adapter creates.
		viewHolder.icon.roundCorners = false;
		return viewHolder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {

		final CategoryViewHolder viewHolder = (CategoryViewHolder) tag;
		if (model != null && viewHolder != null) {
			// The loader is created only on the first bind, around the icon of the holder bound at
			// that moment; later binds reuse it.
			if(lifecycle == null) {
				ImageCacheManager.getInstance();
				lifecycle = new ImageLoader(viewHolder.icon, ImageCacheManager.getThumbnailCache());
			}
			if(!TextUtils.isEmpty(((CategoryItem)model).imageUrl)) {
				ImageCacheManager.getInstance();
				// The URL asks for a square image of largeIconSize on each side. The callback sets
				// the bitmap only when it is non-null, so a failed load leaves the icon as it was.
				ImageCacheManager.getThumbnailCache().loadAsync(
						AppUtils.buildImageUrl(((CategoryItem)model).imageUrl, AppConfig.largeIconSize, AppConfig.largeIconSize),
						new BitmapCallback() {
							
							@Override
							public void onBitmapLoaded(String url, Bitmap bitmap) {
								if(bitmap != null) {
									viewHolder.icon.setImageBitmap(bitmap);
								}

							}
						});
			}

			viewHolder.name.setText(((CategoryItem)model).name);

		}
		// A new listener is attached on every bind, and it reads the model field when clicked, not
		// when bound.
		viewHolder.itemView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyListener(2001, model);
			}
		});
	}

}
