/*
 * Renders one topic row: an optional badge icon, a media preview, title, summary, a time or locked
 * label, and a line with category, reply and like counts. createTag caches the row's views in a
 * holder; onBound fills them from the TopicInfo model, loading video thumbnails through
 * backupLifecycle and first images through lifecycle, both over the normal image cache and both
 * returned by getChildLifecycles. Row taps are reported as action 1 with the topic, and onEvent
 * with style 3 removes a user id from the topic's users list.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class TopicSummaryAdapter extends AbstractItem {
	/**
	 * Shared by every instance for the locked label; it is emptied before each use so text from an
	 * earlier row never carries over.
	 */
	public static StringBuffer sharedBuilder = new StringBuffer(64);

	public TopicSummaryAdapter(ItemActionListener listener, TopicInfo topic) {
		layoutRes = R.layout.kryptanium_adapter_item_topic_summary;
		super.setListener(listener);
		model = topic;
		lifecycle = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
		backupLifecycle = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
	}

	@Override
	public Object createTag(View convertView) {
		TopicSummaryHolder summaryholder = new TopicSummaryHolder();
		summaryholder.itemView = convertView;
		summaryholder.icon = (ImageView) convertView.findViewById(R.id.kt_icon);
		summaryholder.title = (KTEmojiText) convertView.findViewById(R.id.kt_summary_title);
		summaryholder.time = (TextView) convertView.findViewById(R.id.kt_item_summary_time);
		summaryholder.author = (TextView) convertView.findViewById(R.id.kt_item_summary_author);
		summaryholder.summary = (KTEmojiText) convertView.findViewById(R.id.kt_item_summary_content);
		summaryholder.topicItem = (RelativeLayout) convertView.findViewById(R.id.kryptanium_topic_item);
		summaryholder.imageLayout = (FrameLayout) convertView.findViewById(R.id.kryptanium_topic_item_image_layout);
		summaryholder.image = (ImageView) convertView.findViewById(R.id.kryptanium_topic_item_image);
		summaryholder.videoPlay = (ImageView) convertView.findViewById(R.id.kryptanium_topic_item_videoplay);
		summaryholder.imageCount = (TextView) convertView.findViewById(R.id.kryptanium_topic_item_image_count);
		return summaryholder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onBound(Object tag, boolean isFling) {
		TopicInfo topic = (TopicInfo) model;
		TopicSummaryHolder holder = (TopicSummaryHolder) tag;
		if (model != null && tag != null) {
			Context context = SdkCore.getCurrentContext();

			// Badge priority: share info first, then a type 1 topic whose vote count is above
			// zero, then the recommended flag; with none of these the icon stays hidden.
			holder.icon.setVisibility(View.GONE);
			if (topic.shareInfo != null) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.kt_share_icon);
			} else if (topic.type == 1 && topic.vote != null && topic.vote.count > 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.kt_vote_icon);
			} else if (topic.recommended) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.kt_rec_icon);
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			// Media priority: a video shows its thumbnail with the play overlay and no count;
			// otherwise the first image URL is shown; with neither, the whole image frame is
			// hidden.
			if (topic.video != null) {
				// video thumbnail
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.videoPlay.setVisibility(View.VISIBLE);
				holder.imageCount.setVisibility(View.GONE);
				String sourceUrl = topic.video.getImageUrl();

				// The video preview is requested at the album thumbnail size, while images use the
				// topic image width and height.
				backupLifecycle.loadImage(AppUtils.buildImageUrl(sourceUrl, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize), holder.image, !isFling);
			} else if (topic.imageUrls != null && !topic.imageUrls.isEmpty()) {
				// images
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.videoPlay.setVisibility(View.GONE);
				String url = topic.imageUrls.get(0);
				holder.imageCount.setVisibility(View.GONE);

				// The badge counts the images not shown, so three URLs give "+2"; in right-to-left
				// layouts a right-to-left mark is put in front of it.
				if (topic.imageUrls.size() > 1) {
					holder.imageCount.setVisibility(View.VISIBLE);
					if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
						holder.imageCount.setText("\u200f+" + (topic.imageUrls.size() - 1));
					} else {
						holder.imageCount.setText("+" + (topic.imageUrls.size() - 1));
					}
				} else {
					holder.imageCount.setVisibility(View.GONE);
				}
				lifecycle.loadImage(AppUtils.buildImageUrl(url, AppConfig.topicImageWidth, AppConfig.topicImageHeight), holder.image, !isFling);
			} else {
				holder.imageLayout.setVisibility(View.GONE);
				holder.videoPlay.setVisibility(View.GONE);
				holder.imageCount.setVisibility(View.GONE);
			}

			String title = topic.title;
			String content = topic.content;

			// A topic with no title moves its trimmed content into the title and drops the
			// summary, so title "" and content " hi " become title "hi" with no summary; if the
			// title is still empty, a bracketed image label is used.
			if (TextUtils.isEmpty(title)) {
				title = content.trim();
				content = null;
			}
			if (TextUtils.isEmpty(title)) {
				title = "[" + SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image) + "]";
			}

			holder.title.setImageText(title);
			// INVISIBLE rather than GONE keeps the summary's space in the layout.
			if (TextUtils.isEmpty(content)) {
				holder.summary.setVisibility(View.INVISIBLE);
			} else {
				holder.summary.setVisibility(View.VISIBLE);
				holder.summary.setImageText(content);
			}

			// Locked topics show the locked text in square brackets instead of a time; createTime
			// is multiplied by 1000 to get milliseconds before formatting.
			if (topic.locked) {
				sharedBuilder.delete(0, sharedBuilder.length());
				holder.time.setText(sharedBuilder.append('[').append(context.getString(R.string.kt_locked)).append(']').toString());
			} else {
				holder.time.setText(String.valueOf(Tools.formatRelativeTime(context, topic.createTime * 1000L, false)));
			}

			// category, reply count and like count
			String authorText = SdkCore.getCurrentContext().getString(R.string.kt_all_topics);
			// The first category whose id matches categoryId replaces the default all-topics
			// label; an empty category list keeps the default.
			ArrayList<SdkConfig.CategoryItem> topicTypeList = SdkConfig.categories;
			if (topicTypeList.size() > 0) {
				for (SdkConfig.CategoryItem item : topicTypeList) {
					if (item.id == topic.categoryId) {
						authorText = item.name;
						break;
					}
				}
			}

			// The line always starts with a middle-dot separator, with a right-to-left mark in
			// front in RTL layouts; counts are added only when above zero, so category "News" with
			// 3 replies and no likes gives " · News · " plus the reply label and the formatted 3.
			if (DeviceUtils.isRtl(context)) {
				authorText = '\u200f' + " \u00b7 " + authorText;
			} else {
				authorText = " \u00b7 " + authorText;
			}
			if (topic.replyCount > 0) {
				authorText = authorText + " \u00b7 " + context.getResources().getString(R.string.kt_profile_reply) + " " + Tools.formatCount(topic.replyCount);
			}
			if (topic.likeCount > 0) {
				authorText = authorText + " \u00b7 " + context.getResources().getString(R.string.kt_likes) + " " + Tools.formatCount(topic.likeCount);
			}
			holder.author.setText(authorText);
		}

		holder.topicItem.setOnClickListener(getClickListener());
		holder.topicItem.setOnTouchListener(new TouchListener());
	}

	public View.OnClickListener clickListener;

	public View.OnClickListener getClickListener() {
		// Created on first use and cached, so every bind of this adapter reuses one throttled
		// listener, while a new TouchListener is attached on each bind.
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyListener(1, model);
				}
			};
		}
		return clickListener;
	}

	@Override
	public void onEvent(int eventStyle, int eventCode, Object data) {
		// Only style 3 is handled: data is read as a Long user id, and each matching entry is
		// removed through the iterator, which allows removal during the loop. Other styles are
		// ignored.
		switch (eventStyle) {
		case 3:
			if (((TopicInfo) model).users != null) {
				Long userId = (Long) data;
				for (Iterator<BaseJsonModel> rank = ((TopicInfo) model).users.iterator(); rank.hasNext();) {
					BaseJsonModel pinneduser = rank.next();
					if (userId.longValue() == pinneduser.userId) {
						rank.remove();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean isValidTag(Object tag) {
		return tag != null && tag instanceof TopicSummaryHolder;
	}

	@Override
	public ImageLoader[] getChildLifecycles() {
		return new ImageLoader[] { lifecycle, backupLifecycle };
	}

	static class TopicSummaryHolder {

		View itemView;
		ImageView icon;
		KTEmojiText title;
		TextView time;
		TextView author;
		KTEmojiText summary;
		RelativeLayout topicItem;
		FrameLayout imageLayout;
		ImageView image;
		ImageView videoPlay;
		TextView imageCount;
	}
}
