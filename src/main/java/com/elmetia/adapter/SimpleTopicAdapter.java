/*
 * Shows a topic as emoji-capable text, a nickname and an avatar. onBound reads the model either as
 * a Displayable, whose text ContentBinder builds, or as a FeedItem, using its title and creator
 * fields. Other model types show no text and pass a null avatar URL. A single click listener
 * serves both the row and the avatar and tells them apart by view identity; a long press sends
 * code 3.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.item.Displayable;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.FeedItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

/**
 * Simple topic item showing content, nickname and avatar
 * 
 */
public class SimpleTopicAdapter extends AbstractItem {

	public SimpleTopicAdapter(ItemActionListener listener, IdentifiableItem data) {
		super.setListener(listener);
		model = data;
		layoutRes = R.layout.kt_simple_topic;
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
	}

	@Override
	public Object createTag(View view) {
		SimpleTopicHolder holder = new SimpleTopicHolder();
		holder.itemView = view;
		holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		holder.nickname = (TextView) view.findViewById(R.id.kt_item_nickname);
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		return holder;
	}

	@Override
	public void onBound(final Object tag, boolean scrolling) {
		// Base binding runs before this item's own fields are filled.
		super.onBound(tag, scrolling);

		String nickname = null;
		CharSequence displayText = null;
		// Declared final so every branch below must assign it exactly once.
		final String avatarUrl;
		if (model instanceof Displayable) {
			Displayable data = (Displayable) model;

			displayText = ContentBinder.buildDisplayText(data, true);
			// A Displayable with no user leaves both the nickname and the avatar URL null.
			if (data.getUser() != null) {
				nickname = data.getUser().nickname;
				avatarUrl = data.getUser().avatarUrl;
			} else {
				avatarUrl = null;
			}
		} else if (model instanceof FeedItem) {
			FeedItem data = (FeedItem) model;
			displayText = data.getDisplayTitle();
			nickname = data.creatorNickname;
			avatarUrl = data.creatorAvatar;
		} else {
			avatarUrl = null;
		}

		final SimpleTopicHolder holder = (SimpleTopicHolder) tag;

		holder.content.setImageText(displayText);
		holder.nickname.setText(nickname);
		// avatarUrl may be null here for models without a user.
		PageUtils.loadAvatar(avatarUrl, lifecycle, holder.avatar, scrolling);

		ThrottledClickListener listener = new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// The listener is shared, so comparing v picks the code: 1 with the model for the
				// row, or 2 with a user for the avatar.
				if (v == holder.itemView) {
					notifyListener(1, model);
				} else if (v == holder.avatar) {
					UserInfo2 user = null;
					if (model instanceof Displayable) {
						user = ((Displayable) model).getUser();
					} else if (model instanceof FeedItem) {
						// A FeedItem carries only the user id, so a UserInfo2 holding just that id
						// is built. Other model types send a null user.
						user = new UserInfo2();
						user.userId = ((FeedItem) model).creatorUserId;
					}
					// For a model that is neither type, code 2 is sent with a null user.
					notifyListener(2, user);
				}
			}
		};

		holder.itemView.setOnClickListener(listener);
		holder.avatar.setOnClickListener(listener);
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				notifyListener(3, model);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}

	static class SimpleTopicHolder {

		View       itemView;
		KTEmojiText  content;
		TextView   nickname;
		ImageView  avatar;
	}
}
