/*
 * Renders one topic in a feed row: author avatar and name, time, category, title and body text, an
 * image section or a video card, vote and campaign notices, and up to model.replies.size() inline
 * reply previews. createTag looks up every view once into a TopicViewHolder, and onBound fills it
 * from the TopicInfo model on each bind. onBound then delegates the inline replies to
 * bindInlineReplies. Taps become action codes sent through notifyListener, and onEvent feeds
 * outcomes back through likeChanged, favoriteChanged and the reply list before the next bind. A
 * static StringBuffer is shared by every instance for building bracketed labels.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.util.DeviceUtils;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.SdkConfig.CategoryItem;
import com.elmetia.model.TopicInfo;
import com.elmetia.sdk.R;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.video.ui.VideoLayerState;
import com.elmetia.widget.IconButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class TopicAdapter extends AbstractItem {
	/**
	 * Loads through the normal image cache and is handed to PageUtils.bindVideoCard through
	 * VideoLayerState.adData. getChildLifecycles reports it together with avatarLoader.
	 */
	public ImageLoader								imageLoader;
	public ImageLoader								avatarLoader;
	/**
	 * onEvent sets these flags. The next onBound passes them to the like or favorite button's
	 * setState and then clears them, so only one bind sees a change.
	 */
	public boolean									likeChanged,
													favoriteChanged;

	/**
	 * Static, so every TopicAdapter writes into the same buffer. Each use clears it with delete(0,
	 * length) before appending.
	 */
	public static StringBuffer						textBuilder	= new StringBuffer(64);

	/**
	 * Builds three loaders. avatarLoader uses the thumbnail cache with a default head icon.
	 * lifecycle is sized to ScreenInfo.topicImageSize, has default image -1, and serves the image
	 * section. imageLoader uses the normal cache and is used for video cards.
	 */
	public TopicAdapter(ItemActionListener listener, TopicInfo model) {
		layoutRes = R.layout.kryptanium_adapter_item_topic;
		super.setListener(listener);
		super.model = model;
		avatarLoader = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		avatarLoader.setDefaultImage(R.drawable.kryptanium_default_icon_head);
		lifecycle = new SizedImageLoader(this, ImageCacheManager.getNormalImageCache(), ScreenInfo.topicImageSize);
		lifecycle.setDefaultImage(-1);
		imageLoader = new ImageLoader(this, ImageCacheManager.getNormalImageCache());

	}

	/**
	 * Resolves every view once per inflated row. The like and favorite counts set here come from
	 * the model at creation time, and onBound overwrites them on every bind.
	 */
	@Override
	public Object createTag(View contentView) {
		TopicViewHolder tag = new TopicViewHolder();
		tag.itemView = contentView;
		Context context = SdkCore.getCurrentContext();
		tag.avatar = (ImageView) contentView.findViewById(R.id.kt_item_avatar);
		tag.title = (TextView) contentView.findViewById(R.id.kt_item_title);
		tag.time = (TextView) contentView.findViewById(R.id.kt_item_time);
		tag.category = (TextView) contentView.findViewById(R.id.kt_item_category);
		tag.menu = (ImageView) contentView.findViewById(R.id.kt_item_menu);
		tag.titleText = (KTEmojiText) contentView.findViewById(R.id.kt_item_topic_title);
		tag.contentText = (KTEmojiText) contentView.findViewById(R.id.kt_item_content);
		tag.image = (ImageView) contentView.findViewById(R.id.kryptanium_topic_item_image);
		tag.imageGrid = (KTNoScrollGridView) contentView.findViewById(R.id.kryptanium_topic_item_gridview);
		tag.itemLayout = (LinearLayout) contentView.findViewById(R.id.kryptanium_topic_item);
		tag.favoriteButton = new IconButton(context, contentView.findViewById(R.id.kryptanium_topic_item_info_favorite));
		tag.favoriteButton.setIcon(R.drawable.kt_icon_favorite);
		tag.favoriteButton.setCount(((TopicInfo) model).favoriteCount);
		tag.likeButton = new IconButton(context, contentView.findViewById(R.id.kryptanium_topic_item_info_like));
		tag.likeButton.setIcon(R.drawable.kt_icon_like);
		tag.likeButton.setCount(((TopicInfo) model).likeCount);
		tag.replyButton = new IconButton(context, contentView.findViewById(R.id.kryptanium_topic_item_info_reply));
		tag.replyButton.setIcon(R.drawable.kryptanium_icon_reply);
		tag.replyLayout = (LinearLayout) contentView.findViewById(R.id.kryptanium_topic_item_reply);
		tag.videoImage = (ImageView) contentView.findViewById(R.id.kryptanium_video_image);
		tag.videoMask = (ImageView) contentView.findViewById(R.id.kryptanium_video_mask_image);
		tag.videoLayout = contentView.findViewById(R.id.kt_video);
		// When the video feature flag is off, the video container starts hidden for this row.
		if (!FeatureFlags.VideoSupport.isSupported()) {
			tag.videoLayout.setVisibility(View.GONE);
		}
		tag.activityLayout = contentView.findViewById(R.id.kryptanium_topic_item_activity);
		tag.activityDescription = (TextView) contentView.findViewById(R.id.kryptanium_topic_item_activity_description);
		tag.voteLayout = contentView.findViewById(R.id.kryptanium_topic_item_vote);
		tag.voteDescription = (TextView) contentView.findViewById(R.id.kryptanium_topic_item_vote_description);
		tag.videoPlayTime = (TextView) contentView.findViewById(R.id.kryptanium_video_play_time);
		tag.videoPlayNumber = (TextView) contentView.findViewById(R.id.kryptanium_video_play_number);
		tag.videoCamera = (ImageView) contentView.findViewById(R.id.kryptanium_video_camera);
		return tag;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void onBound(Object tag, boolean onFling) {
		TopicInfo model = (TopicInfo) super.model;
		TopicViewHolder holder = (TopicViewHolder) tag;
		// Every model-driven step below is skipped when the model or the holder is null.
		if (super.model != null && holder != null) {
			Context context = SdkCore.getCurrentContext();

			// A locked topic shows "[" + kt_locked + "]" in the time slot instead of a relative
			// time. The shared buffer is cleared first so text from an earlier use is dropped.
			if (model.isLocked) {
				textBuilder.delete(0, textBuilder.length());
				String strLocked = context.getString(R.string.kt_locked);
				holder.time.setText(textBuilder.append('[').append(strLocked).append(']').toString());
			} else {
				// createTime is multiplied by 1000L, so the product is computed as a long and a
				// large value cannot overflow int.
				holder.time.setText(String.valueOf(Tools.formatRelativeTime(context, model.createTime * 1000L, false)));
			}

			holder.category.setVisibility(View.VISIBLE);
			String category = SdkCore.getCurrentContext().getString(R.string.kt_all_topics);
			// Scans SdkCore's config categories and takes the name of the first item whose id
			// equals model.categoryId. If the list is empty or nothing matches, the kt_all_topics
			// string stays as the label.
			if (com.elmetia.model.SdkConfig.categories.size() > 0) {
				ArrayList<CategoryItem> items = com.elmetia.model.SdkConfig.categories;
				for (CategoryItem item : items) {
					if (item.id == model.categoryId) {
						category = item.name;
						break;
					}
				}
			}
			// The label is prefixed with " · " so it reads as a suffix to the time. Right-to-left
			// locales also get U+200F, the right-to-left mark, in front so the separator is
			// ordered correctly.
			String categoryStr = DeviceUtils.isRtl(context) ? "\u200f · " + category : " · " + category;
			holder.category.setText(categoryStr);

			// Decorated topics go through ContentBinder. With a title, the decorated title fills
			// titleText and the plain content is shown only when it is non-empty. Without a title,
			// titleText is hidden and the decorated text goes into contentText.
			if (model.decorated) {
				if (!TextUtils.isEmpty(model.title)) {
					holder.titleText.setVisibility(View.VISIBLE);
					ContentBinder.setDecoratedText(holder.titleText, model, false);

					if (TextUtils.isEmpty(model.getContent())) {
						holder.contentText.setText("");
						holder.contentText.setVisibility(View.GONE);
					} else {
						holder.contentText.setVisibility(View.VISIBLE);
						holder.contentText.setImageText(model.getContent());
					}
				} else {
					holder.titleText.setVisibility(View.GONE);
					holder.contentText.setVisibility(View.VISIBLE);
					ContentBinder.setDecoratedText(holder.contentText, model, false);
				}
			} else {
				// Undecorated topics: each empty field is cleared and hidden so a recycled row
				// does not show text from its previous topic. The title is trimmed before display.
				if (TextUtils.isEmpty(model.title)) {
					holder.titleText.setText("");
					holder.titleText.setVisibility(View.GONE);
				} else {
					holder.titleText.setVisibility(View.VISIBLE);
					holder.titleText.setImageText(model.title.trim());
				}

				if (TextUtils.isEmpty(model.getContent())) {
					holder.contentText.setText("");
					holder.contentText.setVisibility(View.GONE);
				} else {
					holder.contentText.setVisibility(View.VISIBLE);
					holder.contentText.setImageText(model.getContent());
				}
			}

			// The author's nickname and avatar fill the header, and bindUserTags adds user tags
			// into itemLayout. With no author, the name is emptied and loadAvatar gets a null URL.
			if (model.author != null) {
				ContentBinder.bindUserTags(context, holder.itemLayout, model.author, false, 0);
				holder.title.setText(model.author.nickname);
				PageUtils.loadAvatar(model.author.avatarUrl, avatarLoader, holder.avatar, onFling);
			} else {
				holder.title.setText("");
				PageUtils.loadAvatar(null, avatarLoader, holder.avatar, onFling);
			}
			// A video replaces the image section. The single image and the grid are hidden, and
			// the video card is configured with a 1.67 aspect ratio and the current fling state.
			if (model.video != null) {
				holder.image.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.GONE);
				holder.videoLayout.setVisibility(View.VISIBLE);
				holder.videoCamera.setVisibility(View.VISIBLE);
				VideoLayerState layerState = new VideoLayerState();
				layerState.aspectRatio = 1.67;
				layerState.info = model.video;
				layerState.topicInfo = model;
				layerState.layerView = holder.videoLayout;
				layerState.visible = onFling;
				layerState.adData = imageLoader;
				PageUtils.bindVideoCard(layerState);
			} else {
				// Without video, bindImageSection picks between the single image and the grid for
				// model.images. It uses the lifecycle loader at topicImageSize and passes the
				// listener along.
				holder.videoLayout.setVisibility(View.GONE);
				PageUtils.bindImageSection(model.images,
				                           holder.image,
				                           holder.imageGrid,
				                           onFling,
				                           ScreenInfo.topicImageSize,
				                           lifecycle,
				                           listener);
			}

			Configuration mConfiguration = SdkCore.getCurrentContext().getResources().getConfiguration();
			int ori = mConfiguration.orientation;
			// Body text is capped at 3 lines in landscape and 5 lines in any other orientation.
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				holder.contentText.setMaxLines(3);
			} else {
				holder.contentText.setMaxLines(5);
			}
			bindInlineReplies(holder, onFling);

			// Counts are refreshed on every bind. Each changed flag is reset right after use, so a
			// later bind without a new onEvent passes false.
			holder.likeButton.setCount(model.likeCount);
			holder.likeButton.setState(SdkCore.getCurrentContext(), model.liked, likeChanged);
			likeChanged = false;

			holder.favoriteButton.setCount(model.favoriteCount);
			holder.favoriteButton.setState(SdkCore.getCurrentContext(), model.favorited, favoriteChanged);
			favoriteChanged = false;

			if (model.campaign != null) {
				holder.activityLayout.setVisibility(View.VISIBLE);
				holder.activityDescription.setText(context.getString(R.string.kt_campaign_share_topic));
			} else {
				holder.activityLayout.setVisibility(View.GONE);
			}

			// A vote notice appears only for type 1 topics whose vote has at least one item. It
			// shows model.voteCount formatted with ',' as separator and 3 as group size.
			if (model.type == 1) {
				if (model.vote != null && model.vote.itemCount > 0) {
					holder.voteLayout.setVisibility(View.VISIBLE);
					holder.voteDescription.setText(AppUtils.formatString(context.getString(R.string.kt_vote_is_ongoing),
					                                                     AppUtils.formatWithSeparator(model.voteCount,
					                                                                                  ',',
					                                                                                  3)));
				} else {
					holder.voteLayout.setVisibility(View.GONE);
				}
			} else {
				holder.voteLayout.setVisibility(View.GONE);
			}
		}
		// action codes: 0 profile, 10 menu, 6 favorite, 4 like, 3 reply, 1 open topic
		holder.avatar.setOnClickListener(createClickListener(0));
		// Listeners are recreated on every bind, so each one captures its action code and reads
		// the model only at click time.
		holder.menu.setOnClickListener(createClickListener(10));
		holder.menu.setOnTouchListener(new TouchListener());
		holder.favoriteButton.getView().setOnClickListener(createClickListener(6));
		holder.likeButton.getView().setOnClickListener(createClickListener(4));
		holder.replyButton.getView().setOnClickListener(createClickListener(3));
		holder.itemLayout.setOnClickListener(createClickListener(1));
		holder.itemLayout.setOnTouchListener(new TouchListener());
	}

	/**
	 * Turns a tap into a listener action. Code 0 sends the author rather than the topic. Codes 4
	 * and 6 become 5 and 7 when the topic is already liked or favorited. Codes outside the handled
	 * set do nothing.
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
					case 4:
						// 5 cancels an existing like
						if (((TopicInfo) model).liked) {
							notifyListener(5, model);
						} else {
							notifyListener(4, model);
						}
						break;
					case 3:
						notifyListener(action, model);
						break;
					case 10:
						notifyListener(action, model);
						break;
					case 6:

						// 7 cancels an existing favorite
						if (((TopicInfo) model).favorited) {
							notifyListener(7, model);
						} else {
							notifyListener(6, model);
						}
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * Shows up to model.replies.size() reply previews by reusing the layout's existing children
	 * before inflating new ones. For example, with 3 children and 2 replies, children 0 and 1 are
	 * refilled and child 2 is hidden; with 3 children and 4 replies, a fourth view is inflated and
	 * added.
	 */
	public void bindInlineReplies(TopicViewHolder holder, boolean onFling) {
		TopicInfo model = (TopicInfo) super.model;
		// The reply count on the button is set even when the preview list is empty and the section
		// is hidden.
		holder.replyButton.setCount(model.replyCount);
		if (model.replies == null || model.replies.isEmpty()) {
			holder.replyLayout.setVisibility(View.GONE);
			return;
		}
		holder.replyLayout.setVisibility(View.VISIBLE);
		int count = 0;
		int viewCount = holder.replyLayout.getChildCount();
		for (BaseJsonModel inlineReply : model.replies) {
			View inlineView;
			if (count < viewCount) {
				inlineView = holder.replyLayout.getChildAt(count);
			} else {
				// Inflation casts the current context to Activity, so this path needs an Activity
				// as the SDK's current context.
				LayoutInflater inflater = ((Activity) SdkCore.getCurrentContext()).getLayoutInflater();
				inlineView = inflater.inflate(R.layout.kt_inline_reply, holder.replyLayout, false);
				holder.replyLayout.addView(inlineView);
			}
			// A null entry hides its slot but still advances count, so later replies keep their
			// positions.
			if (inlineReply == null) {
				inlineView.setVisibility(View.GONE);
			} else {
				inlineView.setVisibility(View.VISIBLE);
				final int imageCount = inlineReply.images == null ? 0 : inlineReply.images.size();
				KTEmojiText content = (KTEmojiText) inlineView.findViewById(R.id.kt_content);
				// When the first image URL is non-empty, the preview reads "[" + image label + "]
				// " + trimmed content. Otherwise only the trimmed content is shown.
				if (imageCount > 0 && !TextUtils.isEmpty(inlineReply.images.get(0))) {
					textBuilder.delete(0, textBuilder.length());
					String strImage = SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image);
					content.setImageText(textBuilder.append('[').append(strImage).append(']')
					                                .append(' ')
					                                .append(inlineReply.content.trim())
					                                .toString());

				} else {
					content.setImageText(inlineReply.content.trim());
				}
				ImageView avatarView = (ImageView) inlineView.findViewById(R.id.kt_item_avatar);
				PageUtils.loadAvatar(inlineReply.author.avatarUrl, avatarLoader, avatarView, onFling);
			}
			count++;
		}
		// Children left over from an earlier bind with more replies are hidden, starting at index
		// replyCount.
		int replyCount = model.replies.size();
		viewCount = holder.replyLayout.getChildCount();
		if (viewCount > replyCount) {
			count = replyCount;
			for (; count < viewCount; ++count) {
				holder.replyLayout.getChildAt(count).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Event codes 1 and 2 mark the like or favorite state as changed for the next bind. Code 3
	 * removes deleted replies by id.
	 */
	@Override
	public void onEvent(int action, int code, Object data) {
		TopicInfo model = (TopicInfo) super.model;
		switch (action) {
			case 1:
				likeChanged = true;
				break;
			case 2:
				favoriteChanged = true;
				break;
			case 3:
				// a reply was deleted; data holds its id
				if (model.replies != null) {
					Long target = (Long) data;
					// Removal goes through the iterator, so the list can shrink during the loop.
					// Every reply whose id equals the target is removed, not just the first.
					Iterator<BaseJsonModel> iter = model.replies.iterator();
					while (iter.hasNext()) {
						if (target.longValue() == iter.next().id) {
							iter.remove();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	static class TopicViewHolder {
		View						itemView;
		ImageView					avatar;
		TextView					title;
		TextView					time;
		TextView					category;
		ImageView					menu;
		KTEmojiText					titleText;
		KTEmojiText					contentText;
		ImageView					image;
		KTNoScrollGridView			imageGrid;
		LinearLayout				itemLayout;
		LinearLayout				replyLayout;
		IconButton					likeButton;
		IconButton					replyButton;
		IconButton					favoriteButton;
		View						videoLayout;
		View						activityLayout;
		TextView					activityDescription;
		View						voteLayout;
		TextView					voteDescription;
		ImageView					videoImage;
		ImageView					videoMask;
		TextView					videoPlayTime;;
		TextView					videoPlayNumber;;
		ImageView					videoCamera;
	}

	/**
	 * Lets a recycled row be reused only when its tag was built by this class's createTag.
	 */
	@Override
	public boolean isValidTag(Object tag) {
		return tag != null && tag instanceof TopicViewHolder;
	}

	/**
	 * Exposes avatarLoader and imageLoader to the base item; both are created in the constructor.
	 */
	@Override
	public ImageLoader[] getChildLifecycles() {
		return new ImageLoader[] { avatarLoader, imageLoader };
	}
}
