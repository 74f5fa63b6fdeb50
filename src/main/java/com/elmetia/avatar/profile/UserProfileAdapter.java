/*
 * Binds one ProfileItem to a profile list row. createTag caches the row's views, and onBound fills
 * the icon, title and new-message marker from the model and from the state that onEvent sets. A
 * click reports action 0 with the model to the listener.
 */
package com.elmetia.avatar.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.ProfileItem;
import com.elmetia.sdk.R;

public class UserProfileAdapter extends AbstractItem {


	public UserProfileAdapter(ItemActionListener listener, ProfileItem model) {
		layoutRes = R.layout.kryptanium_adapter_item_userprofile;
		super.setListener(listener);
		this.model = model;
	}

	@Override
	public Object createTag(View view) {
		ViewHolder tag = new ViewHolder();
		tag.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		tag.title = (TextView) view.findViewById(R.id.kt_item_title);
		tag.badge = (ImageView) view.findViewById(R.id.kt_newmsg);
		tag.root = view;
		return tag;
	}

	@Override
	public void onBound(Object tag, boolean update) {
		ProfileItem item = (ProfileItem) model;
		ViewHolder vh = (ViewHolder) tag;

		vh.icon.setImageResource(item.iconRes);
		
		CharSequence title = SdkCore.getCurrentContext().getString(item.titleRes);
		if (badgeCount > 0) {
			// Appends the count after a space, e.g. a title "Messages" with badgeCount 3 shows
			// "Messages 3"; a count of 0 or less leaves the title bare.
			StringBuilder sb = new StringBuilder(title.length()+6);
			sb.append(title).append(' ').append(badgeCount);
			title = sb;
		}
		vh.title.setText(title);
		
		vh.badge.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
		
		// A throttled listener is set on every bind, replacing the one left on a reused row.
		vh.root.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				UserProfileAdapter.this.notifyListener(0, model);
			}
		});
	}

	@Override
	public void onEvent(int event, int arg1, Object arg2) {
		// 1: 新消息标记, 2: 角标数值
		switch (event) {
		case 1:
			// Any positive count turns the marker on and 0 or less hides it, but only from the
			// next bind.
			this.hasNewMessage = arg1>0;
			break;
		case 2:
			this.badgeCount = arg1;
			break;
		default:
			break;
		}
	}
	
	public boolean hasNewMessage;
	public int badgeCount;
	
	static class ViewHolder {
		ImageView icon;
		TextView title;
		ImageView badge;
		View root;
	}

}
