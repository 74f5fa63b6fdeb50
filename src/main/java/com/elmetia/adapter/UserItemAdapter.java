/*
 * Binds a user row with avatar, nickname and optional username, and reports taps on the whole row
 * as action 1 with the user. The constructor accepts any IdentifiableItem, but onBound casts the
 * model to UserInfo2, so the model must be of that type. The avatar loads via PageUtils.loadAvatar
 * through an ImageLoader over the thumbnail cache, and the fling flag is passed along.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;

public class UserItemAdapter extends AbstractItem {

	public UserItemAdapter(ItemActionListener listener, IdentifiableItem user) {
		super.setListener(listener);
		model = user;
		layoutRes = R.layout.kt_simple_user;
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
	}

	@Override
	public Object createTag(View convertView) {
		UserHolder holder = new UserHolder();
		holder.itemView = convertView;
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.nickname = (TextView) convertView.findViewById(R.id.kt_item_nickname);
		holder.username = (TextView) convertView.findViewById(R.id.kt_username);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean isFling) {
		// The base class's binding runs before this row's fields are filled.
		super.onBound(tag, isFling);
		UserInfo2 user = (UserInfo2) model;
		UserHolder holder = (UserHolder) tag;
		holder.nickname.setText(user.nickname);
		// An empty or null username hides its view instead of leaving an empty text view in the
		// row.
		holder.username.setVisibility(TextUtils.isEmpty(user.username) ? View.GONE : View.VISIBLE);
		holder.username.setText(user.username);
		PageUtils.loadAvatar(user.avatarUrl, lifecycle, holder.avatar, isFling);
		holder.itemView.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyListener(1, model);
			}
		});
	}

	static class UserHolder {
		View itemView;
		ImageView avatar;
		TextView nickname;
		TextView username;
	}
}
