/*
 * Shows a VerifyOption as a single icon and sends code 1 with the option when the icon is tapped.
 * Each bind creates a new ImageLoader owned by the icon view and loads the option's icon at
 * AppConfig.smallIconSize. This adapter never sets the item's lifecycle loader.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.VerifyOption;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;

public class SecureAuthAdapter extends AbstractItem {
	public int            position3;

	public SecureAuthAdapter(ItemActionListener listener, VerifyOption data) {
		super.setListener(listener);
		layoutRes = R.layout.kryptanium_secure_authentication_item_layout;
		model = data;
	}

	@Override
	public Object createTag(View view) {

		SecureAuthHolder holder = new SecureAuthHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kryptanium_secure_authentication_gameicon);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		SecureAuthHolder holder = (SecureAuthHolder) tag;
		// A new loader is built on every bind, with the icon view as its owner, and it is held
		// only in this local variable.
		ImageLoader lifecycle = new ImageLoader(holder.icon, ImageCacheManager.getThumbnailCache());
		String url = AppUtils.buildImageUrl(((VerifyOption) model).iconUrl, AppConfig.smallIconSize, AppConfig.smallIconSize);
		lifecycle.load(url, holder.icon);

		// The click is attached to the icon alone, not the whole row.
		holder.icon.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				// Code 1 carries the VerifyOption model itself.
				notifyListener(1, model);
			}
		});
	}

	class SecureAuthHolder {
		ImageView icon;
	}
}
