/*
 * Flattened feed row built from a TopicInfo and stored through ContentValues, with readFromCursor
 * reading back the same eight columns. The constructor picks one image and a shortened text;
 * isValid requires both an id and a creator user id.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;

public class FeedItem implements IdentifiableItem, DbRecord {
	public String id;
	public String title;
	public String content;
	public String image;
	public String video;
	public String creatorNickname;
	public String creatorAvatar;
	public String creatorUserId;
	/**
	 * Shared by all instances; the cut-off, in chars, applied to topic content in the constructor.
	 */
	public static int maxContentLength = 100;
	public FeedItem(){
		
	}
	public FeedItem(final TopicInfo topic) {
		this.id = String.valueOf(topic.topicId);
		if (!TextUtils.isEmpty(topic.title)) {
			this.title = topic.title;
		}
		if (!TextUtils.isEmpty(topic.content)) {
			// Content shorter than the limit is kept whole; otherwise the first maxContentLength
			// chars are kept: 250 chars with limit 100 keeps 100, and exactly 100 keeps all 100.
			if (topic.content.length() < maxContentLength) {
				this.content = topic.content;
			} else {
				this.content = topic.content.substring(0, maxContentLength);
			}
		} else {
			// Empty content is shown as the image tip resource in brackets; this needs SdkCore's
			// current context.
			final String chatMessageTip = SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image);
			this.content = "[" + chatMessageTip + "]";
		}
		if (null != topic.imageUrls && !topic.imageUrls.isEmpty()) {
			this.image = topic.imageUrls.get(0);
		}
		if (null != topic.creator) {
			this.creatorNickname = topic.creator.nickname;
			this.creatorAvatar = topic.creator.headUrl;
			this.creatorUserId = topic.creator.userId;
		}
		// A video with sources overrides the first image: the URL comes from the source at
		// AppSettings.selectedVideoUrlIndex and the image becomes the video cover.
		if (null != topic.video && null != topic.video.sources && !topic.video.sources.isEmpty()) {
			this.video = topic.video.sources.get(AppSettings.selectedVideoUrlIndex).url;
			this.image = topic.video.coverUrl;
		}
	}

	@Override
	public String getId() {
		// String.valueOf on a null id yields the text "null", not null.
		return String.valueOf(this.id);
	}

	@Override
	public ContentValues toContentValues() {
		final ContentValues row = new ContentValues();
		row.put("id", this.id);
		row.put("title", this.title);
		row.put("content", this.content);
		row.put("image", this.image);
		row.put("video", this.video);
		row.put("creator_nickname", this.creatorNickname);
		row.put("creator_avatar", this.creatorAvatar);
		row.put("creator_userid", this.creatorUserId);
		return row;
	}

	@Override
	public void readFromCursor(final Cursor c) {
		int idColumnIndex = c.getColumnIndex("id");
		this.id = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("title");
		this.title = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("content");
		this.content = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("image");
		this.image = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("video");
		this.video = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("creator_nickname");
		this.creatorNickname = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("creator_avatar");
		this.creatorAvatar = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("creator_userid");
		this.creatorUserId = c.getString(idColumnIndex);
	}

	@Override
	public boolean isValid() {
		if (TextUtils.isEmpty(this.id) || TextUtils.isEmpty(this.creatorUserId)) {
			return false;
		}
		return true;
	}

	/**
	 * Falls back to content when the title is null or empty.
	 */
	public String getDisplayTitle() {
		return TextUtils.isEmpty(this.title) ? this.content : this.title;
	}
}
