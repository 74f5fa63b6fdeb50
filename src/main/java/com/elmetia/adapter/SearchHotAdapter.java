/*
 * Shows one row of a search list. searchType picks the leading image and is also the code sent to
 * the listener when the row is clicked. createView replaces the base inflation: it inflates a
 * fixed layout and stores a SearchHotHolder as the view's tag, or takes the tag from a recycled
 * view, then binds. The row's text comes from the model, which may be a CharSequence, a FeedItem
 * title or a UserRecord nickname.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.FeedItem;
import com.elmetia.model.UserRecord;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;

public class SearchHotAdapter extends AbstractItem {

	static class SearchHotHolder {
		View      itemView;
		TextView  text;
		ImageView icon;
		ImageView avatar;
	}

	public int       searchType;

	public SearchHotAdapter(ItemActionListener listener, Object data, int type) {
		layoutRes = R.layout.kryptanium_adapter_item_search_hot;
		super.setListener(listener);
		model = data;
		searchType = type;
		// Only type 5 rows show an avatar, so only they get an image loader here.
		if (type == 5) {
			lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		}
	}

	@Override
	public View createView(View convertView, boolean scrolling) {
		Object tag = null;
		View view = null;
		// A recycled convertView is expected to carry the SearchHotHolder tag set below.
		if (convertView == null) {
			Context activity = SdkCore.getCurrentContext();
			view = LayoutInflater.from(activity).inflate(R.layout.kryptanium_adapter_item_search_hot, null);
			tag = createTag(view);
			view.setTag(tag);

		} else {
			view = convertView;
			tag = view.getTag();
		}

		onBound(tag, scrolling);
		return view;
	}

	@Override
	public Object createTag(View view) {

		SearchHotHolder holder = new SearchHotHolder();
		holder.itemView = view;
		holder.text = (TextView) view.findViewById(R.id.kt_item_content);
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		SearchHotHolder holder = (SearchHotHolder) tag;
		// Type 1 shows the search icon, types 2 to 4 the recent icon, and type 5 the avatar. Any
		// other value changes neither image view.
		switch (searchType){
		case 1:
			holder.avatar.setVisibility(View.GONE);
			holder.icon.setImageResource(R.drawable.kryptanium_icon_search);
			break;
		case 4:
		case 2:
		case 3:
			holder.avatar.setVisibility(View.GONE);
			holder.icon.setImageResource(R.drawable.kryptanium_icon_recent);
			break;
		case 5:
			// user result: show avatar instead of icon
			holder.icon.setVisibility(View.GONE);
			holder.avatar.setVisibility(View.VISIBLE);
			// Type 5 expects the model to be a UserRecord and loads its avatar through the loader
			// built in the constructor.
			PageUtils.loadAvatar(((UserRecord)model).avatarUrl, lifecycle, holder.avatar, scrolling);
			break;
		}
		if (model != null) {
			CharSequence text = null;
			// A model of any other type sets null text, but the click listener is still attached.
			if (model instanceof CharSequence) {
				text = (CharSequence) model;
			} else if (model instanceof FeedItem) {
				text = ((FeedItem) model).getDisplayTitle();
			} else if (model instanceof UserRecord){
				text = ((UserRecord) model).nickname;
			}
			holder.text.setText(text);
			
			holder.itemView.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					// The click code is the search type itself, so a type 5 row sends 5 with its
					// UserRecord.
					notifyListener(searchType, model);
					
				}
			});
		}
	}
}
