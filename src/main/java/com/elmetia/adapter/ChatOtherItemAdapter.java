/*
 * Binds one chat row for a message from another user. Like the sender's row, it shows a text
 * bubble, an image box or a deeplink card, and it falls back to a notice text for any other type.
 * createTag collects the views into a ChatOtherHolder and sets widths to two thirds of the screen;
 * onBound fills them from the ChatInfo model on every bind. User actions go out through
 * notifyListener as numeric codes, and onEvent toggles date display through flagged or rebinds a
 * row. No send status, retry or local file is handled here.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.chat.ImageContent;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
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

public class ChatOtherItemAdapter extends ThumbnailSizer
{
	/**
	 * Fills the inherited layout, listener, flag and model fields. The thumbnail-cache image
	 * loader is created only if lifecycle is still null.
	 */
	public ChatOtherItemAdapter(ItemActionListener listener, ChatInfo model, boolean flaged)
	{
		layoutRes = R.layout.kryptanium_adapter_item_chat_other;
		super.setListener(listener);
		this.flagged = flaged;
		this.model = model;
		if (lifecycle == null) {
			lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		}
	}
	
	/**
	 * The message image view must be a KTRoundRectImageView for the 5 dp radius cast. The message
	 * text's maximum width and the deeplink card's width are both two thirds of the screen width,
	 * e.g. 720 on a screen 1080 px wide.
	 */
	@Override
	public Object createTag(View rootView) 
	{
		ChatOtherHolder tag = new ChatOtherHolder();
		tag.userNameText = (TextView) rootView.findViewById(R.id.kryptanium_chat_other_user_name_text);
		tag.msgText = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_other_msg_text);
		tag.avatar = (ImageView) rootView.findViewById(R.id.kt_item_avatar);
		tag.msgImage = (ImageView) rootView.findViewById(R.id.kryptanium_chat_other_msg_imageview);
		((KTRoundRectImageView)tag.msgImage).setRadius(ViewUtils.dpToPx(SdkCore.getCurrentContext(), 5.0f));
		tag.msgBoxText = (LinearLayout) rootView.findViewById(R.id.kryptanium_chat_other_msg_box_text);
		tag.msgBoxImage = (LinearLayout) rootView.findViewById(R.id.kryptanium_chat_other_msg_box_imagview);
		tag.dateText = (TextView) rootView.findViewById(R.id.kryptanium_chat_other_msg_date);

		tag.deeplinkTitle = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_other_deeplink_title);
		tag.deeplinkContent = (KTEmojiText) rootView.findViewById(R.id.kryptanium_chat_other_deeplink_content);
		tag.deeplinkImage = (ImageView) rootView.findViewById(R.id.kryptanium_chat_other_deeplink_imageview);
		tag.deeplinkImageDisplay = (ImageView) rootView.findViewById(R.id.kryptanium_chat_other_deeplink_imageview_display);
		tag.deeplinkLayout = (RelativeLayout) rootView.findViewById(R.id.kryptanium_chat_other_deeplink_layout);

		int deeplinkWidth = ScreenInfo.bounds.width() * 2 / 3;
		int msgTextWidth = deeplinkWidth;

		tag.msgText.setMaxWidth(msgTextWidth);

		ViewGroup.LayoutParams lp = tag.deeplinkLayout.getLayoutParams();
		lp.width = ScreenInfo.bounds.width() * 2 / 3;
		tag.deeplinkLayout.setLayoutParams(lp);
		
		return tag;
	}

	@Override
	public void onBound(Object tag, boolean immediate)
	{
		ChatOtherHolder holder = (ChatOtherHolder) tag;
		ChatInfo chatInfo = (ChatInfo) model;
		boolean showDate = flagged && chatInfo.time > 0;
		holder.dateText.setVisibility(showDate ? View.VISIBLE : View.GONE);
		holder.dateText.setText(showDate ? Tools.formatRelativeTime(SdkCore.getCurrentContext(),chatInfo.time, true) : "");
		// The avatar is reloaded only when the sender is a UserInfo2. Its URL is the message's own
		// avatar URL if set, otherwise the avatar of the user stored in ChatManager.userInfos
		// under the sender id string, otherwise null; the name label is then hidden.
		if (chatInfo.sender instanceof UserInfo2) {
			UserInfo2 userInfo = ChatManager.userInfos.get(String.valueOf(chatInfo.senderId));

			String avatarUrl = TextUtils.isEmpty(chatInfo.avatar.getUrl()) ? (userInfo == null ? null : userInfo.avatarUrl) : chatInfo.avatar.getUrl();
			PageUtils.loadAvatar(avatarUrl, lifecycle, holder.avatar, immediate);
			holder.userNameText.setVisibility(View.GONE);
		}

		if (chatInfo.type == 1)
		{
			holder.msgBoxText.setVisibility(View.VISIBLE);
			holder.msgText.setVisibility(View.VISIBLE);
			holder.msgText.setImageText(chatInfo.text == null ? "" : chatInfo.text);
			holder.msgBoxImage.setVisibility(View.GONE);
			holder.deeplinkLayout.setVisibility(View.GONE);
		}
		else if (chatInfo.type == 2)
		{
			holder.deeplinkLayout.setVisibility(View.GONE);
			holder.msgBoxText.setVisibility(View.GONE);
			holder.msgImage.setVisibility(View.VISIBLE);
			// The view is sized from the stored image dimensions before loading; with no URL,
			// loadScaled gets an empty path at a fixed 240 by 240 instead of topic size.
			if (((ChatInfo) model).content != null) {
				ImageContent imageContent = (ImageContent) ((ChatInfo) model).content;
				if (imageContent != null) {
					int contentWidth = imageContent.width;
					int contentHeight = imageContent.height;
					
					super.fitToBounds(holder.msgImage, contentHeight, contentWidth);
					if (!TextUtils.isEmpty(imageContent.url)) {
						lifecycle.load(AppUtils.buildImageUrl(imageContent.url, AppConfig.topicImageWidth, AppConfig.topicImageHeight), holder.msgImage, !immediate);
					} else {
						lifecycle.loadScaled("", 240, 240, holder.msgImage, !immediate);
					}
				}
			}
			
			holder.msgBoxImage.setVisibility(View.VISIBLE);

			// An image tap reports code 100 with the chatInfo captured at bind time.
			holder.msgImage.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyListener(100, chatInfo);
				}
			});
		}
		else if (chatInfo.type == 10)
		{
			
			holder.deeplinkLayout.setVisibility(View.VISIBLE);
			holder.msgBoxImage.setVisibility(View.GONE);
			holder.msgBoxText.setVisibility(View.GONE);
			
			if (chatInfo != null && chatInfo.content != null) {
				MessageContent content = (MessageContent) chatInfo.content;
				if (!TextUtils.isEmpty(content.title)) {
					holder.deeplinkTitle.setVisibility(View.VISIBLE);
					holder.deeplinkTitle.setImageText(content.title);
				} else {
					holder.deeplinkTitle.setVisibility(View.GONE);
				}
				holder.deeplinkContent.setImageText(content.text);
				
				if (!TextUtils.isEmpty(content.imageUrl)) {
					holder.deeplinkImage.setVisibility(View.VISIBLE);
					lifecycle.load(AppUtils.buildImageUrl(content.imageUrl, AppConfig.topicImageWidth, AppConfig.topicImageHeight), holder.deeplinkImage, !immediate);
				} else {
					PageUtils.loadAvatar(null, lifecycle, holder.deeplinkImage, immediate);
				}
				
				if (content.displayFlag == 1) {
					holder.deeplinkImageDisplay.setVisibility(View.VISIBLE);
				} else {
					holder.deeplinkImageDisplay.setVisibility(View.GONE);
				}
				
			}
		}
		else
		{
			// Any type other than 1, 2 and 10 shows a localized unsupported-type notice in the
			// text bubble.
			holder.msgBoxText.setVisibility(View.VISIBLE);
			holder.msgBoxImage.setVisibility(View.GONE);
			holder.deeplinkLayout.setVisibility(View.GONE);
			holder.msgText.setVisibility(View.VISIBLE);
			holder.msgText.setText(SdkCore.getCurrentContext().getString(R.string.kt_unsupported_chat_message_type));
		}
		
		// Listeners are reset on every bind because the holder's views may have served another
		// row; a long press on any box reports code 101.
		holder.msgBoxText.setOnTouchListener(new TouchListener());
		
		holder.msgBoxImage.setOnLongClickListener(longClickListener);
		holder.msgBoxText.setOnLongClickListener(longClickListener);
		holder.deeplinkLayout.setOnLongClickListener(longClickListener);
		holder.msgImage.setOnLongClickListener(longClickListener);

        // A tap on the deeplink card reports code 105 with the model.
        holder.deeplinkLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(105, model);
            }
        });
        // An avatar tap sends code 106 with a new UserInfo2 whose only field set is userId, the
        // sender id as a string.
        holder.avatar.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                ChatInfo chatInfo = (ChatInfo) model;
                UserInfo2 userInfo2 = new UserInfo2();
                userInfo2.userId = String.valueOf(chatInfo.senderId);
                notifyListener(106, userInfo2);
            }
        });
	}
	
	/**
	 * Shared by the image, both boxes and the card; returning true consumes the long press.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			notifyListener(101, model);
			return true;
		}
	};

	/**
	 * After the superclass handles the event, 4 and 5 set and clear flagged, which controls
	 * whether the date shows on the next bind. Event 202 rebinds the row view passed as data with
	 * immediate false, and expects that view's tag to be a ChatOtherHolder or null.
	 */
	@Override
	public void onEvent(int eventID, int type, Object data) {
		super.onEvent(eventID, type, data);
		switch (eventID) {
			case 4:
				flagged = true;
				break;
			case 5:
				flagged = false;
				break;
			case 202: {
				View v = (View) data;
				if (v != null) {
					ChatOtherHolder holder = (ChatOtherHolder) v.getTag();
					if (holder != null) {
						onBound(holder, false);
					}
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Accepts only a ChatOtherHolder, the holder type that createTag builds.
	 */
	@Override
	public boolean isValidTag(Object tag) {
		if (tag == null || !(tag instanceof ChatOtherHolder)) {
			return false;
		}
		return true;
	}

	/**
	 * View references found once in createTag and reused on each bind of the row.
	 */
	static class ChatOtherHolder {
		TextView userNameText;
		KTEmojiText msgText;
		ImageView avatar;
		ImageView msgImage;
		LinearLayout msgBoxText;
		LinearLayout msgBoxImage;
		TextView dateText;
		
		KTEmojiText deeplinkTitle;
		KTEmojiText deeplinkContent;
		ImageView deeplinkImage;
		ImageView deeplinkImageDisplay;
		RelativeLayout deeplinkLayout;
	}
}
