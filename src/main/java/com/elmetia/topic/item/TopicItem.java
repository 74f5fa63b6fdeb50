/*
 * createTag finds a row's views once and keeps them in a Holder. On each bind, onBound fills that
 * holder from the Displayable model, loads pictures through the ImageLoader backed by the
 * thumbnail cache, and reattaches the click listeners. Clicks go through ThrottledClickListener to
 * notifyListener with an action code and its data.
 */
package com.elmetia.topic.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.TimeFormat;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

import java.util.List;

/**
 * A row of a user's list (type 1 topics, 2 replies, 3 reply notifications, 4 in review): who
 * wrote it, when, its text and what it answers, its first picture. A tap on the row reports 1
 * (the item), on the avatar 3, on what it answers 2, on the picture 50 (its url).
 */
public class TopicItem extends AbstractItem {
	static class Holder {
		View root, parent;
		ImageView avatar, image;
		TextView name, time;
		KTEmojiText content, parentText;
	}

	public final int listType;

	public TopicItem(ItemActionListener listener, Displayable item, int listType) {
		layoutRes = R.layout.kryptanium_user_topic_item;
		setListener(listener);
		this.model = item;
		this.listType = listType;
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
	}

	@Override
	public Object createTag(View view) {
		Holder h = new Holder();
		h.root = view;
		h.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		h.name = (TextView) view.findViewById(R.id.kt_item_title);
		h.time = (TextView) view.findViewById(R.id.kt_item_time);
		h.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		h.parent = view.findViewById(R.id.kt_item_parent);
		h.parentText = (KTEmojiText) view.findViewById(R.id.kt_item_parent_text);
		h.image = (ImageView) view.findViewById(R.id.kt_item_image);
		return h;
	}

	@Override
	public void onBound(Object tag, boolean fromCache) {
		Holder h = (Holder) tag;
		final Displayable d = (Displayable) model;
		UserInfo2 user = d.getUser();
		h.name.setText(user == null ? "" : user.getName());
		// getTime is in seconds; multiplying the long by 1000 gives the milliseconds Date expects.
		h.time.setText(TimeFormat.formatShortTimestamp(h.time.getContext(), new java.util.Date(d.getTime() * 1000)));
		String title = d.getTitleText();
		CharSequence content = d.getContentText();
		// The row prefers content and falls back to the title, while the parent line below prefers
		// the title and falls back to content.
		h.content.setImageText(TextUtils.isEmpty(content) ? title : content);
		final Displayable parent = d.getParentItem();
		if (parent != null) {
			h.parent.setVisibility(View.VISIBLE);
			CharSequence p = parent.getTitleText();
			h.parentText.setImageText(TextUtils.isEmpty(p) ? parent.getContentText() : p);
		} else {
			// GONE removes the parent block from layout, so rows without a parent collapse.
			h.parent.setVisibility(View.GONE);
		}
		List<String> images = d.getImageUrls();
		// Only the first picture is shown; a null or empty list hides the image view.
		final String url = images == null || images.isEmpty() ? null : images.get(0);
		h.image.setVisibility(url == null ? View.GONE : View.VISIBLE);
		if (url != null) lifecycle.load(url, h.image, !fromCache);
		if (user != null && !TextUtils.isEmpty(user.getAvatarUrl())) lifecycle.load(user.getAvatarUrl(), h.avatar, !fromCache);
		// Listeners are set on every bind, so a recycled row view reports the item it now shows;
		// the picture click carries its url, which is null when the picture is hidden.
		click(h.root, 1, d);
		click(h.avatar, 3, d);
		click(h.parent, 2, d);
		click(h.image, 50, url);
	}

	void click(View v, final int action, final Object data) {
		v.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				notifyListener(action, data);
			}
		});
	}
}
