/*
 * Shows one topic as a list row: the author's name and avatar, a relative time or a locked marker,
 * title and summary text, then either a video card or an image section, plus optional campaign and
 * vote banners. Three loaders split the images. avatarLoader uses the thumbnail cache with a
 * default head icon. lifecycle is a SizedImageLoader on the normal cache, bounded by
 * ScreenInfo.maxWidth, for topic images. videoLoader uses the normal cache for the video card.
 * createTag caches the views in a holder, onBound fills them from the TopicInfo, and clicks on the
 * avatar and the topic body go out through createClickListener.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.context.FeatureFlags;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.TopicInfo;
import com.elmetia.sdk.R;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.video.ui.VideoLayerState;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

@SuppressLint("ResourceAsColor")
public class TopicAdapter2 extends AbstractItem {

	static class TopicViewHolder {
		View itemView;
		ImageView avatar;
		TextView title;
		TextView time;
		ImageView menu;
		KTEmojiText topicTitle;
		KTEmojiText content;
		ImageView topicImage;
		KTNoScrollGridView gridView;
		LinearLayout topicLayout;
		ImageView videoImage;
		ImageView videoMaskImage;
		TextView videoPlayTime;
		TextView videoPlayNumber;
		ImageView videoCamera;
		// activity
		View activityView;
		TextView activityDescription;
		// vote
		View voteView;
		TextView voteDescription;
		View videoView;
	}

	/**
	 * avatarLoader and videoLoader are the loaders returned by getChildLifecycles.
	 */
	public ImageLoader avatarLoader;
	public ImageLoader videoLoader;
	/**
	 * Static, so every instance shares one buffer. It is emptied before each use and only builds
	 * the locked label.
	 */
	public static StringBuffer sharedBuilder = new StringBuffer(64);

	public TopicAdapter2(ItemActionListener listener, TopicInfo model) {
		layoutRes = R.layout.kryptanium_adapter_item_collections_topic;
		super.setListener(listener);
		this.model = model;
		avatarLoader = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		avatarLoader.setDefaultIcon(R.drawable.kryptanium_default_icon_head);
		this.lifecycle = new SizedImageLoader(this, ImageCacheManager.getNormalImageCache(),
				ScreenInfo.maxWidth);
		lifecycle.setDefaultIcon(-1);
		videoLoader = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
	}

	@Override
	public Object createTag(View convertView) {
		TopicViewHolder viewHolder = new TopicViewHolder();
		viewHolder.itemView = convertView;
		SdkCore.getCurrentContext();
		viewHolder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		viewHolder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		viewHolder.time = (TextView) convertView.findViewById(R.id.kt_item_time);
		viewHolder.menu = (ImageView) convertView.findViewById(R.id.kt_item_menu);
		viewHolder.topicTitle = (KTEmojiText) convertView.findViewById(R.id.kt_item_topic_title);
		viewHolder.content = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		viewHolder.topicImage = (ImageView) convertView.findViewById(R.id.kryptanium_topic_item_image);
		viewHolder.gridView = (KTNoScrollGridView) convertView.findViewById(R.id.kryptanium_topic_item_gridview);
		viewHolder.topicLayout = (LinearLayout) convertView.findViewById(R.id.kryptanium_topic_item);
		viewHolder.videoImage = (ImageView) convertView.findViewById(R.id.kryptanium_video_image);
		viewHolder.videoMaskImage = (ImageView) convertView.findViewById(R.id.kryptanium_video_mask_image);
		viewHolder.activityView = convertView.findViewById(R.id.kryptanium_topic_item_activity);
		viewHolder.activityDescription = (TextView) convertView
				.findViewById(R.id.kryptanium_topic_item_activity_description);
		viewHolder.voteView = convertView.findViewById(R.id.kryptanium_topic_item_vote);
		viewHolder.voteDescription = (TextView) convertView
				.findViewById(R.id.kryptanium_topic_item_vote_description);

		viewHolder.videoView = convertView.findViewById(R.id.kt_video);
		// This is only the starting state; onBound sets videoView's visibility again for each
		// topic.
		if (!FeatureFlags.VideoSupport.isSupported())
			viewHolder.videoView.setVisibility(View.GONE);

		viewHolder.videoPlayTime = (TextView) convertView.findViewById(R.id.kryptanium_video_play_time);
		viewHolder.videoPlayNumber = (TextView) convertView.findViewById(R.id.kryptanium_video_play_number);
		viewHolder.videoCamera = (ImageView) convertView.findViewById(R.id.kryptanium_video_camera);

		return viewHolder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onBound(Object tag, boolean scrolling) {
		final TopicInfo topic = (TopicInfo) model;
		TopicViewHolder viewHolder = (TopicViewHolder) tag;

		if (model != null && viewHolder != null) {
			Context context = SdkCore.getCurrentContext();
			// The menu button is hidden for every topic this adapter binds.
			viewHolder.menu.setVisibility(View.GONE);
			// show relative time of the topic
			if (topic.locked) {
				// A locked topic shows the kt_locked string in square brackets in place of the
				// time, for example [Locked] if that string is Locked.
				sharedBuilder.delete(0, sharedBuilder.length());
				viewHolder.time.setText(sharedBuilder.append('[').append(context.getString(R.string.kt_locked)).append(']')
						.toString());
			} else {
				// time is in seconds. The long literal 1000l makes the product a long, so
				// 3,000,000 s becomes 3,000,000,000 ms without passing the int limit of
				// 2,147,483,647.
				viewHolder.time.setText(String.valueOf(Tools.formatRelativeTime(context, topic.time * 1000l, false)));
			}

			// In rich text mode with a non-blank title, ContentBinder binds the title and the
			// summary fills content. With a blank title, ContentBinder binds into content and the
			// title view is hidden.
			if (topic.showRichText) {// if the topic need to show rich text mode
				// trim is called on title, so title must be non-null in both modes.
				if (!TextUtils.isEmpty(topic.title.trim())) {
					viewHolder.topicTitle.setVisibility(View.VISIBLE);
					ContentBinder.bindText(viewHolder.topicTitle, topic, false);
					CharSequence spanned = topic.getSummary();
					if (TextUtils.isEmpty(spanned)) {
						viewHolder.content.setText("");
						viewHolder.content.setVisibility(View.GONE);
					} else {
						viewHolder.content.setVisibility(View.VISIBLE);
						viewHolder.content.setImageText(spanned);
					}
				} else {// display the topic content rather than the topictitle
					viewHolder.topicTitle.setVisibility(View.GONE);
					viewHolder.content.setVisibility(View.VISIBLE);
					ContentBinder.bindText(viewHolder.content, topic, false);
				}
			} else {// just display the topic title content
				// Plain mode sets the trimmed title and the summary as given, hiding either one
				// when it is empty.
				if (TextUtils.isEmpty(topic.title.trim())) {
					viewHolder.topicTitle.setText("");
					viewHolder.topicTitle.setVisibility(View.GONE);
				} else {
					viewHolder.topicTitle.setVisibility(View.VISIBLE);
					viewHolder.topicTitle.setImageText(topic.title.trim());
				}
				CharSequence spanned = topic.getSummary();
				if (TextUtils.isEmpty(spanned)) {
					viewHolder.content.setText("");
					viewHolder.content.setVisibility(View.GONE);
				} else {
					viewHolder.content.setVisibility(View.VISIBLE);
					viewHolder.content.setImageText(spanned);
				}
			}

			// Author name, avatar and author layout are bound only when an author is present;
			// without one the row's name and avatar are cleared.
			if (topic.author != null) {
				ContentBinder.bindAuthorLayout(context, viewHolder.topicLayout, topic.author, false, 0);
				viewHolder.title.setText(topic.author.getName());
				PageUtils.loadAvatar(topic.author.avatarUrl, avatarLoader, viewHolder.avatar, scrolling);
			} else {
				viewHolder.title.setText("");
				PageUtils.loadAvatar(null, avatarLoader, viewHolder.avatar, scrolling);
			}

			// A topic with video hides the single image and the grid. It then hands a
			// VideoLayerState to PageUtils.bindVideoCard, with videoLoader carried in its adData
			// field.
			if (topic.videoInfo != null) {
				viewHolder.topicImage.setVisibility(View.GONE);
				viewHolder.gridView.setVisibility(View.GONE);
				viewHolder.videoView.setVisibility(View.VISIBLE);
				viewHolder.videoCamera.setVisibility(View.VISIBLE);
				VideoLayerState videoLayerState = new VideoLayerState();
				videoLayerState.aspectRatio = 1.67;
				videoLayerState.info = topic.videoInfo;
				videoLayerState.topicInfo = topic;
				videoLayerState.layerView = viewHolder.videoView;
				videoLayerState.visible = scrolling;
				videoLayerState.adData = videoLoader;
				PageUtils.bindVideoCard(videoLayerState);
			} else {
				// Without video, the images, both image views, maxWidth, the sized loader and the
				// listener all go to PageUtils.bindImageSection.
				viewHolder.videoView.setVisibility(View.GONE);
				PageUtils.bindImageSection(topic.images, viewHolder.topicImage, viewHolder.gridView, scrolling,
						ScreenInfo.maxWidth, lifecycle, listener);
			}

			// The campaign banner shows a fixed string whenever a campaign object is present.
			if (topic.campaign != null) {
				viewHolder.activityView.setVisibility(View.VISIBLE);
				viewHolder.activityDescription.setText(context.getString(R.string.kt_campaign_share_topic));
			} else {
				viewHolder.activityView.setVisibility(View.GONE);
			}
			// The vote banner needs voteType 1 and a vote whose count is above zero. The number
			// shown is topic.voteCount, formatted with ',' and a group size of 3.
			if (topic.voteType == 1) {
				if (topic.vote != null && topic.vote.count > 0) {
					viewHolder.voteView.setVisibility(View.VISIBLE);
					viewHolder.voteDescription.setText(AppUtils.formatString(
							context.getString(R.string.kt_vote_is_ongoing),
							AppUtils.formatWithSeparator(topic.voteCount, ',', 3)));
				} else {
					viewHolder.voteView.setVisibility(View.GONE);
				}

			} else {
				viewHolder.voteView.setVisibility(View.GONE);
			}
			// New listeners are made on every bind: avatar clicks use action 0 and body clicks use
			// action 1.
			viewHolder.avatar.setOnClickListener(createClickListener(0));
			viewHolder.topicLayout.setOnClickListener(createClickListener(1));
			viewHolder.topicLayout.setOnTouchListener(new TouchListener());
		}
	}

	/**
	 * action is both the case chosen and the code sent. 0 sends the topic's author, 1 sends the
	 * topic, and any other value sends nothing. model is read at click time.
	 */
	public View.OnClickListener createClickListener(final int action) {
		return new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				switch (action) {
				case 0:
					notifyListener(action, ((TopicInfo) model).author);
					break;
				case 1:
					notifyListener(action, model);
					break;
				}
			}
		};
	}

	@Override
	public boolean isValidTag(Object tag) {
		// instanceof is false for null, so only a TopicViewHolder passes.
		return tag != null && (tag instanceof TopicViewHolder);
	}

	/**
	 * Returns avatarLoader and videoLoader; lifecycle is not in this array.
	 */
	@Override
	public ImageLoader[] getChildLifecycles() {
		return new ImageLoader[] { avatarLoader, videoLoader };
	}

}
