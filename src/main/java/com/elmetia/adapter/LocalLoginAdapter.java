/*
 * Binds a stored Account into a login list row with an avatar, a nickname and a check box. The
 * constructor sets the layout, listener, model and an image loader, createTag caches the row's
 * views in a LocalLoginHolder, and onBound fills them from the account. A click on an unchecked
 * row sets checked and notifies the listener with code 0 and the account, and event 3 clears
 * checked again. So checked only becomes true through a click and only becomes false through that
 * event.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.Account;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;

/**
 * Local login item showing a stored account's avatar and name with a check box.
 * 
 */
public class LocalLoginAdapter extends AbstractItem {

	/**
	 * If current account is checked
	 */
	public boolean checked;

	/**
	 * Decoded on the first bind of an account that has no avatar URL, then reused by later binds
	 * until destroy clears it.
	 */
	public Bitmap defaultHead;

	public LocalLoginAdapter(ItemActionListener listener, Account data, boolean checked) {
		layoutRes = R.layout.kryptanium_adapter_item_login_by_local_info;
		super.setListener(listener);
		model = data;
		// Builds a loader only when none is set yet; the default icon is set only on a loader
		// created here.
		if (lifecycle == null) {
			lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
			lifecycle.setDefaultResource(R.drawable.kryptanium_default_icon_app);
		}
		this.checked = checked;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		LocalLoginHolder holder = (LocalLoginHolder) tag;
		Account data = (Account) model;
		// Neither data nor holder is dereferenced before this check, so a null model or tag leaves
		// the row unbound.
		if (model == null || holder == null)
			return;
		if (!TextUtils.isEmpty(data.user.avatarUrl)){
			// Requests the avatar scaled to AppConfig.largeIconSize in both dimensions.
			String headUrl = AppUtils.buildImageUrl(data.user.avatarUrl,
					AppConfig.largeIconSize, AppConfig.largeIconSize);
			lifecycle.load(headUrl, holder.avatar);
		}else{
			// fall back to the default head image
			if(defaultHead == null)
				defaultHead = BitmapFactory.decodeResource(SdkCore.getCurrentContext().getResources(), R.drawable.kryptanium_default_icon_head);
			holder.avatar.setImageBitmap(defaultHead);
		}
		holder.title.setText(data.user.nickname);
		holder.checkBox.setChecked(checked);
		// bind click listener
		holder.itemView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// Clicking a row that is already checked does nothing, so the listener hears of
				// each change to checked only once.
				if (!checked) {
					checked = true;
					notifyListener(0, model);
				}
			}
		});
	}

	@Override
	public Object createTag(View view) {
		LocalLoginHolder holder = new LocalLoginHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.checkBox = (CheckBox) view.findViewById(R.id.kryptanium_login_check);
		holder.itemView = view;
		return holder;
	}

	@Override
	public void destroy() {
		defaultHead = null;
		super.destroy();
	}

	@Override
	public void onEvent(int eventId, int reason, Object result) {
		// The base handling runs first; of the event ids, only 3 is acted on here.
		super.onEvent(eventId, reason, result);
		switch (eventId) {
		case 3: {
			checked = false;
		}
			break;
		}
	}

	static class LocalLoginHolder {
		ImageView avatar;
		TextView  title;
		CheckBox  checkBox;
		View 	  itemView;
	}
}
