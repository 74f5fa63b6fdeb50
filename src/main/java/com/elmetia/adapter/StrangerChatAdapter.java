/*
 * Shows one chat message received from another user: the sender's avatar, an optional date, and
 * either a text bubble, an image bubble or a deep-link card. createTag caches the row's views in a
 * holder and caps both the text width and the card width at two thirds of the screen. onBound
 * picks the layout from the message type, loads images through the ImageLoader made in the
 * constructor, and wires clicks and long clicks to the listener with action codes. onEvent rebinds
 * a row when event 202 passes in that row's view.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.ImageContent;
import com.elmetia.chat.MessageContent;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.TouchListener;

public class StrangerChatAdapter extends ThumbnailSizer {
	static class StrangerViewHolder {
		ViewGroup layout;
		KTEmojiText messageText;
		ImageView avatar;
		ImageView messageImage;
		LinearLayout textBox;
		LinearLayout imageBox;
		TextView dateText;
		ImageView icon;
		ImageView deeplinkImage;
		ImageView deeplinkDisplayImage;
		RelativeLayout deeplinkLayout;
		KTEmojiText deeplinkTitle;
		KTEmojiText deeplinkContent;
	}

	/**
	 * One instance is shared by the row, the image box, the image and the deep-link card. It
	 * reports 508 with the model and returns true, which consumes the long press so no click
	 * follows it.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			notifyListener(508, model);
			return true;
		}
	};

	/**
	 * flagged decides whether onBound may show the message date.
	 */
	public StrangerChatAdapter(ItemActionListener listener, ChatInfo model, boolean flagged) {
		layoutRes = R.layout.kryptanium_adapter_item_chat_stranger;
		super.setListener(listener);
		this.flagged = flagged;
		this.model = model;
		// The loader is made here only if the base class left lifecycle unset.
		if (this.lifecycle == null) {
			lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		}
	}

	@Override
	public Object createTag(View convertView) {
		StrangerViewHolder viewHolder = new StrangerViewHolder();
		viewHolder.messageText = (KTEmojiText) convertView.findViewById(R.id.kryptanium_chat_stranger_msg_text);
		viewHolder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		// This view is cast to KTRoundRectImageView, so the layout must use that widget or the
		// cast throws. Its corner radius is 5 dp, converted to pixels for the current context.
		viewHolder.messageImage = (ImageView) convertView.findViewById(R.id.kryptanium_chat_stranger_msg_imageview);
		((KTRoundRectImageView) viewHolder.messageImage).setRadius(ViewUtils.dpToPx(SdkCore.getCurrentContext(), 5.0F));
		viewHolder.textBox = (LinearLayout) convertView.findViewById(R.id.kryptanium_chat_stranger_msg_box_text);
		viewHolder.imageBox = (LinearLayout) convertView.findViewById(R.id.kryptanium_chat_stranger_msg_box_imagview);
		viewHolder.dateText = (TextView) convertView.findViewById(R.id.kryptanium_chat_stranger_msg_date);
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.kryptanium_chat_stranger_icon);
		viewHolder.layout = (ViewGroup) convertView.findViewById(R.id.kryptanium_chat_stranger_layout);

		viewHolder.deeplinkTitle = (KTEmojiText) convertView
				.findViewById(R.id.kryptanium_chat_stranger_deeplink_title);
		viewHolder.deeplinkContent = (KTEmojiText) convertView
				.findViewById(R.id.kryptanium_chat_stranger_deeplink_content);
		viewHolder.deeplinkImage = (ImageView) convertView
				.findViewById(R.id.kryptanium_chat_stranger_deeplink_imageview);
		viewHolder.deeplinkDisplayImage = (ImageView) convertView
				.findViewById(R.id.kryptanium_chat_stranger_deeplink_imageview_display);
		viewHolder.deeplinkLayout = (RelativeLayout) convertView
				.findViewById(R.id.kryptanium_chat_stranger_deeplink_layout);

		// Two thirds of the screen width in integer math: a 1080 px screen gives 720, and a 1000
		// px screen gives 666.
		int maxWidth = (int) (ScreenInfo.bounds.width() * 2 / 3);
		viewHolder.messageText.setMaxWidth(maxWidth);

		ViewGroup.LayoutParams params = viewHolder.deeplinkLayout.getLayoutParams();
		params.width = (int) (ScreenInfo.bounds.width() * 2 / 3);
		viewHolder.deeplinkLayout.setLayoutParams(params);
		return viewHolder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		final StrangerViewHolder viewHolder = (StrangerViewHolder) tag;
		final ChatInfo info = (ChatInfo) model;
		// The date shows only when flagged is set and the time is positive. Otherwise it is
		// hidden, so a recycled row drops its old date.
		if (flagged && info.time > 0) {
			viewHolder.dateText.setVisibility(View.VISIBLE);
			viewHolder.dateText.setText(Tools.formatRelativeTime(SdkCore.getCurrentContext(), info.time, true));
		} else {
			viewHolder.dateText.setVisibility(View.GONE);
		}

		// The sender is looked up in the shared userInfos map by the string form of senderId. With
		// no entry, loadAvatar gets a null URL.
		String userId = String.valueOf(info.senderId);
		UserInfo2 user = ChatManager.userInfos.get(userId);
		String avatarUrl = user == null ? null : user.avatarUrl;
		PageUtils.loadAvatar(avatarUrl, lifecycle, viewHolder.avatar, scrolling);
		// Each branch sets the visibility of textBox, imageBox and deeplinkLayout itself, because
		// a recycled row may have shown another message type.
		if (info.type == 1) {
			// text message
			viewHolder.textBox.setVisibility(View.VISIBLE);
			viewHolder.messageText.setVisibility(View.VISIBLE);
			viewHolder.imageBox.setVisibility(View.GONE);
			viewHolder.messageText.setImageText(info.text == null ? "" : info.text);
			viewHolder.deeplinkLayout.setVisibility(View.GONE);
		} else if (info.type == 2) {
			// image message
			viewHolder.deeplinkLayout.setVisibility(View.GONE);
			viewHolder.textBox.setVisibility(View.GONE);
			if (((ChatInfo) model).content != null) {
				// For image messages the content is cast to ImageContent. fitToBounds from
				// ThumbnailSizer sizes the image view from the content's width and height before
				// the load starts.
				ImageContent ct = (ImageContent) ((ChatInfo) model).content;
				if (ct != null) {
					int height = ct.height;
					int width = ct.width;
					super.fitToBounds(viewHolder.messageImage, width, height);
					if (!TextUtils.isEmpty(ct.url)) {
						lifecycle.load(AppUtils.buildImageUrl(ct.url, AppConfig.topicImageWidth,
								AppConfig.topicImageHeight), viewHolder.messageImage, !scrolling);
					} else {
						// With no URL the loader is still called, using an empty string and a
						// fixed 240 by 240 size.
						lifecycle.load("", 240, 240, viewHolder.messageImage, !scrolling);
					}

				}
			}
			viewHolder.imageBox.setVisibility(View.VISIBLE);
			// This listener is replaced near the end of onBound by one that sends the same code
			// 500 with the same model object.
			viewHolder.messageImage.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyListener(500, info);
				}
			});
		} else if (info.type == 10) {
			// deep link message
			viewHolder.deeplinkLayout.setVisibility(View.VISIBLE);
			viewHolder.textBox.setVisibility(View.GONE);
			viewHolder.imageBox.setVisibility(View.GONE);
			if (info != null && info.content != null) {
				// For deep-link messages the content is cast to MessageContent. The title is
				// hidden when empty, but the content text is always set.
				MessageContent ct = (MessageContent) info.content;

				if (!TextUtils.isEmpty(ct.title)) {
					viewHolder.deeplinkTitle.setVisibility(View.VISIBLE);
					viewHolder.deeplinkTitle.setImageText(ct.title);
				} else {
					viewHolder.deeplinkTitle.setVisibility(View.GONE);
				}
				viewHolder.deeplinkContent.setImageText(ct.text);

				if (!TextUtils.isEmpty(ct.imageUrl)) {
					viewHolder.deeplinkImage.setVisibility(View.VISIBLE);
					lifecycle.load(AppUtils.buildImageUrl(ct.imageUrl, AppConfig.topicImageWidth, AppConfig.topicImageHeight),
							viewHolder.deeplinkImage, !scrolling);
				} else {
					// Without an image URL, the card image goes through loadAvatar with a null
					// URL.
					PageUtils.loadAvatar(null, lifecycle, viewHolder.deeplinkImage, scrolling);
				}
				// displayType 1 shows the deeplinkDisplayImage view; any other value hides it.
				if (ct.displayType == 1) {
					viewHolder.deeplinkDisplayImage.setVisibility(View.VISIBLE);
				} else {
					viewHolder.deeplinkDisplayImage.setVisibility(View.GONE);
				}
			}
		} else {
			// Any other message type shows a localized unsupported-message text in the text
			// bubble.
			viewHolder.textBox.setVisibility(View.VISIBLE);
			viewHolder.imageBox.setVisibility(View.GONE);
			viewHolder.deeplinkLayout.setVisibility(View.GONE);
			viewHolder.messageText.setVisibility(View.VISIBLE);
			viewHolder.messageText.setText(SdkCore.getCurrentContext().getString(R.string.kt_unsupported_chat_message_type));
		}

		viewHolder.textBox.setOnTouchListener(new TouchListener());
		// Icon and avatar clicks each send a new UserInfo2 that holds only the sender's id, using
		// codes 505 and 506. Both read model when clicked.
		viewHolder.icon.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(final View v) {
				ChatInfo info = (ChatInfo) model;
				UserInfo2 user = new UserInfo2();
				user.userId = String.valueOf(info.senderId);
				notifyListener(505, user);
			}

		});
		viewHolder.avatar.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				ChatInfo info = (ChatInfo) model;
				UserInfo2 user = new UserInfo2();
				user.userId = String.valueOf(info.senderId);
				notifyListener(506, user);
			}
		});
		viewHolder.layout.setOnLongClickListener(longClickListener);
		viewHolder.imageBox.setOnLongClickListener(longClickListener);
		viewHolder.messageImage.setOnLongClickListener(longClickListener);
		viewHolder.deeplinkLayout.setOnLongClickListener(longClickListener);
		// A click on the deep-link card reports 509 with the whole message.
		viewHolder.deeplinkLayout.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyListener(509, model);
			}
		});
		viewHolder.messageImage.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyListener(500, model);
			}
		});
	}

	@Override
	public boolean isValidTag(Object tag) {
		return tag != null && tag instanceof StrangerViewHolder;
	}

	@Override
	public void onEvent(int eventType, int actionType, Object param) {
		// The base handling runs first. For event 202, param is taken as a row view whose tag
		// holds this adapter's holder, and the row is rebound with scrolling false, so the image
		// loads get true.
		super.onEvent(eventType, actionType, param);
		switch (eventType) {
		case 202:
			View view = (View) param;
			if (view != null) {
				StrangerViewHolder viewHolder = (StrangerViewHolder) view.getTag();
				if (viewHolder != null) {
					onBound(viewHolder, false);
				}
			}
			break;
		}
	}
}
