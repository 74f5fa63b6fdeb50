/*
 * Builds the header of a topic's detail page. initViews inflates the layout, looks up the views
 * and wires the like, favorite, share, avatar and vote clicks. bindTopic then fills the author,
 * time, category, counts, title and body, video or images, and the vote section from the
 * TopicInfo. Clicks are forwarded to the item listener through notifyListener with numeric codes.
 * As the vote list's ItemActionListener, it keeps selectedVotes in step with option taps, and
 * onEvent either rebinds the topic or applies a vote result.
 */
package com.elmetia.topicview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.adapter.VoteOptionItem;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.VoteResult;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.util.DeviceUtils;
import com.elmetia.video.ui.VideoLayerState;
import com.elmetia.widget.IconButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TopicDetailView extends AbstractItem implements ItemActionListener
{

	public String repliesLabel;
	public View rootView;
	public TopicInfo topic;
	public KTListViewInScrollView voteList;
	public KTNoScrollGridView imageGrid;
	public ImageView coverImage;
	public LinearLayout voteLayout;
	public LinearLayout voteButtonLayout;
	ImageLoader avatarImageLoader;
	public ImageView avatarImage;
	public TextView timeText;
	public ImageView videoImage;
	public View videoLayout;
	public TextView titleText;
	public TextView categoryText;
	public TextView replyCountText;
	public IconButton likeButton;
	public IconButton favoriteButton;
	public IconButton shareButton;
	public TextView voteTextView;
	KTEmojiText topicTitleText;
	KTEmojiText contentText;
	public TextView voteButton;
	public ImageView videoMaskImage;
	public PostListAdapter voteAdapter = null;
	/**
	 * Holds the options picked but not yet submitted; with vote type 1 it holds at most one entry.
	 */
	public ArrayList<VoteOptionItem> selectedVotes = new ArrayList<VoteOptionItem>();

	public TopicDetailView(TopicInfo topic,ItemActionListener listener)
	{
		this.topic = topic;
		super.setListener(listener);
		repliesLabel = SdkCore.getCurrentContext().getString(R.string.kt_replies_count);
		// The backupLifecycle loader is created only when FeatureFlags.osFlags is enabled;
		// bindTopic later hands it to the video card.
		if(FeatureFlags.osFlags.isEnabled())
		backupLifecycle = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
		initViews();
		bindTopic();
	}
	
	
	public void initViews()
	{
		Context context = SdkCore.getCurrentContext();
		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
		// The layout is inflated with no parent; the caller attaches rootView, which getRootView
		// returns.
		View topicDetailView = layoutInflater.inflate(R.layout.kryptanium_topic_detail, null);
		avatarImage = (ImageView) topicDetailView.findViewById(R.id.kt_item_avatar);
		titleText = (TextView) topicDetailView.findViewById(R.id.kt_item_title);
		timeText = (TextView) topicDetailView.findViewById(R.id.kt_item_time);
		categoryText = (TextView) topicDetailView.findViewById(R.id.kt_item_category);	
		replyCountText = (TextView) topicDetailView.findViewById(R.id.kryptanium_topic_detail_replay_count);	
		videoLayout = (View) topicDetailView.findViewById(R.id.kt_video);
		videoImage = (ImageView) topicDetailView.findViewById(R.id.kryptanium_video_image);
		videoMaskImage = (ImageView) topicDetailView.findViewById(R.id.kryptanium_video_mask_image);
		topicTitleText = (KTEmojiText) topicDetailView.findViewById(R.id.kt_item_topic_title);
		contentText = (KTEmojiText) topicDetailView.findViewById(R.id.kt_item_content);		
		voteTextView = (TextView) topicDetailView.findViewById(R.id.kt_vote_text);
		voteButton = (TextView) topicDetailView.findViewById(R.id.kt_vote_button);
		voteLayout = (LinearLayout) topicDetailView.findViewById(R.id.kt_vote_layout);
		voteButtonLayout = (LinearLayout) topicDetailView.findViewById(R.id.kt_vote_button_layout);
		voteList = (KTListViewInScrollView) topicDetailView.findViewById(R.id.kt_vote_list);
		coverImage = (ImageView) topicDetailView.findViewById(R.id.kt_item_image);
		imageGrid = (KTNoScrollGridView)topicDetailView.findViewById(R.id.kt_item_gridview);
	
		rootView = topicDetailView;
		likeButton = new IconButton(context,topicDetailView.findViewById(R.id.kt_like));
		likeButton.setIconResource(R.drawable.kt_icon_like);
		favoriteButton = new IconButton(context,topicDetailView.findViewById(R.id.kt_favorite));
		favoriteButton.setIconResource(R.drawable.kt_icon_favorite);
		categoryText.setVisibility(View.VISIBLE);
		shareButton  = new IconButton(context,topicDetailView.findViewById(R.id.kt_share));
		shareButton.setIconResource(R.drawable.kryptanium_icon_share);
		// The share button is shown only when getAvailablePlatforms returns a non-null value.
		shareButton.getView().setVisibility(KTSNSUtils.getAvailablePlatforms(SdkCore.getCurrentContext())!=null?View.VISIBLE:View.GONE);
		if(!FeatureFlags.osFlags.isEnabled())
		videoLayout.setVisibility(View.GONE);
		View menuView = topicDetailView.findViewById(R.id.kt_item_menu);
		if(menuView != null)
		menuView.setVisibility(View.GONE);
		// 默认图
		avatarImageLoader = new ImageLoader(avatarImage,ImageCacheManager.getThumbnailCache());
		avatarImageLoader.setDefaultImage(R.drawable.kryptanium_default_icon_head);
		// One listener serves three buttons and tells them apart by view identity. Like and
		// favorite each send one of two codes, chosen by whether the topic is already liked or
		// favorited.
		ThrottledClickListener listener = new ThrottledClickListener()
		{

			@Override
			public void onThrottledClick(View v)
			{
				if(v == likeButton.getView())
				{
					notifyListener(topic.liked ? 1004 : 1003, topic);
				}
				else if(v == favoriteButton.getView())
				{
					notifyListener(topic.favorited ? 1012 : 1011, topic);
				}
				else if(v == shareButton.getView())
				{
					notifyListener(1013, topic);
				}
			}
			
		};
		likeButton.getView().setOnClickListener(listener);
		shareButton.getView().setOnClickListener(listener);
		favoriteButton.getView().setOnClickListener(listener);
		avatarImage.setOnClickListener(new ThrottledClickListener(){

			@Override
			public void onThrottledClick(View v)
			{
				notifyListener(1005, topic.author);
			}
			
		});
		
		voteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The payload is the 1-based, comma-separated list built by getSelectedVoteIds.
				notifyListener(1010, getSelectedVoteIds());
			}
		});
	}

	public void bindTopic()
	{
		Context context = SdkCore.getCurrentContext();
		ContentBinder.bindHeader(context, rootView, topic.author, false, 0);
		titleText.setText(topic.author.getName());
		if(topic.locked)
		{
			timeText.setText("["+context.getString(R.string.kt_locked)+"]");
		}
		else
		{
			// The multiplication by 1000L runs in long arithmetic, turning createTime into
			// milliseconds for formatRelativeTime.
			String time = Tools.formatRelativeTime(context, topic.createTime * 1000L, false);
			timeText.setText(""+time);
		}
		
		String category = SdkCore.getCurrentContext().getString(R.string.kt_all_topics);		
		SdkConfig.CategoryItem categoryItem = SdkConfig.getCategory(topic.categoryId);
		if(categoryItem!= null)
		{
			category = categoryItem.name;
		}
		// The category text always begins with a middle-dot separator, and in right-to-left
		// layouts a U+200F mark goes in front of it. The all-topics string is used when the
		// category ID has no config entry.
		if(DeviceUtils.isRtl(context))
			category = "\u200f"+" \u00B7 "+category;
		else
			category = " \u00B7 "+category;
		categoryText.setText(category);
		likeButton.setCount(topic.likeCount);
		likeButton.updateState(context, topic.liked, true);
		favoriteButton.setCount(topic.favoriteCount);
		favoriteButton.updateState(context, topic.favorited, true);
		
		replyCountText.setText(AppUtils.formatString(repliesLabel, topic.replyCount));
		// The reply count line is hidden when there are zero replies.
		if(topic.replyCount>0)
		{
			replyCountText.setVisibility(View.VISIBLE);
		}
		else
		{
			replyCountText.setVisibility(View.GONE);
		}
		// The title must be non-null, since it is trimmed. Rich-text topics are rendered by
		// ContentBinder into the title view when a title exists, with the plain content text
		// below; with no title, they go straight into the content view. Plain topics set the title
		// and content separately and hide whichever is empty.
		if(topic.richText)
		{
			if(!TextUtils.isEmpty(topic.title.trim()))
			{
				topicTitleText.setVisibility(View.VISIBLE);
				ContentBinder.bindText(topicTitleText,topic, false);
				CharSequence contentString = topic.getContentText();
				if(TextUtils.isEmpty(contentString))
				{
					contentText.setText("");
					contentText.setVisibility(View.GONE);
				}
				else
				{
					contentText.setVisibility(View.VISIBLE);
					contentText.setImageText(contentString);
				}
			}
			else
			{
				topicTitleText.setVisibility(View.GONE);
				contentText.setVisibility(View.VISIBLE);
				ContentBinder.bindText(contentText,topic, false);
			}
		}
		else
		{
			if(TextUtils.isEmpty(topic.title.trim()))
			{
				topicTitleText.setText("");
				topicTitleText.setVisibility(View.GONE);
			}
			else
			{
				topicTitleText.setVisibility(View.VISIBLE);
				topicTitleText.setImageText(topic.title.trim());
			}
			CharSequence contentString = topic.getContentText();
			if(TextUtils.isEmpty(contentString))
			{
				contentText.setText("");
				contentText.setVisibility(View.GONE);
			}
			else
			{
				contentText.setVisibility(View.VISIBLE);
				contentText.setImageText(contentString);
			}
		}
		// An empty avatar URL shows the default head. Otherwise a URL sized to
		// AppConfig.smallIconSize is loaded, and the loader's default from initViews serves as the
		// placeholder.
		if( !TextUtils.isEmpty(topic.author.avatarUrl))
		{			
			avatarImageLoader.display(AppUtils.buildImageUrl(topic.author.avatarUrl,AppConfig.smallIconSize,AppConfig.smallIconSize),avatarImage);		
		}
		else
			avatarImage.setImageResource(R.drawable.kryptanium_default_icon_head);
		// A video replaces the image section: the card gets the screen width as index, the layer
		// view and the backup loader. Without a video, a new SizedImageLoader binds the cover and
		// grid images.
		if(topic.video != null){
			videoLayout.setVisibility(View.VISIBLE);
			VideoLayerState videoState = new VideoLayerState();
			videoState.index = ScreenInfo.bounds.width();
			videoState.aspectRatio = 2.3;
			videoState.info = topic.video;
			videoState.topicInfo = topic;
			videoState.fullscreen = true;
			videoState.layerView = videoLayout;
			videoState.adData = backupLifecycle;
			PageUtils.bindVideoCard(videoState);
			
		}else{
			videoLayout.setVisibility(View.GONE);
			lifecycle = new SizedImageLoader(coverImage,null,ScreenInfo.defaultSize);
			PageUtils.bindImageSection(topic.images, coverImage, imageGrid,false,ScreenInfo.defaultSize,lifecycle,listener);
		}
		bindVoteSection();
	}

	public void setTopic(TopicInfo topic)
	{
		this.topic = topic;
		bindTopic();
	}
	/**
	 * 选中投票项
	 */
	public void selectVote(VoteOptionItem voteItem)
	{
		// For any type other than 1, an entry with the same optionIndex is removed before adding,
		// so an option never appears twice. For type 1, each earlier selection's adapter item,
		// looked up by its optionIndex as a string ID, receives event 1. The list is then cleared,
		// so only the new option stays selected.
		if(topic.voteInfo.voteType != 1)
		{
			for(VoteOptionItem item : selectedVotes)
			{
				if(voteItem.optionIndex == item.optionIndex)
				{
					selectedVotes.remove(item);
					break;
				}
			}
			selectedVotes.add(voteItem);
		}
		else
		{

			if(voteAdapter != null)
			{
				for(VoteOptionItem item : selectedVotes)
				{
					AbstractItem obj;
					obj = voteAdapter.findById(""+item.optionIndex);
					obj.onEvent(1, 0, null);
				}
				voteAdapter.notifyDataSetChanged();
			}
			selectedVotes.clear();
			selectedVotes.add(voteItem);
		
		}
		
		// The submit button is enabled exactly when at least one option is selected.
		voteButton.setEnabled(!selectedVotes.isEmpty());
	}
	
	/**
	 * 取消选中项
	 */
	public void deselectVote(VoteOptionItem voteItem)
	{
		for(VoteOptionItem item : selectedVotes)
		{
			if(voteItem.optionIndex == item.optionIndex)
			{
				selectedVotes.remove(item);
				break;
			}
		}
		voteButton.setEnabled(!selectedVotes.isEmpty());
	}
	
	/**
	 * 选项是否已被选择
	 */
	public boolean isOptionChosen(int index)
	{
		// The tokens are joined without separators and then searched for the index as text, e.g.
		// "1,3" becomes "13" and index 3 is found at position 1. chosenOptions must be non-null.
		String chosenOptions = topic.chosenOptions;
		StringTokenizer st = new StringTokenizer(chosenOptions,",");
		StringBuilder temp = new StringBuilder();
		while (st.hasMoreTokens()) {
			temp.append(st.nextToken());
		}
		int pos = temp.indexOf(String.valueOf(index));
		return pos >= 0;
	}
	
	public ArrayList<AbstractItem> buildVoteItems()
	{
		// The option count is the size of the options list, or zero when the topic or its options
		// are null.
		int voteCount = topic!= null && (topic.voteInfo != null & topic.voteInfo.options != null)?topic.voteInfo.options.size():0;
		ArrayList<AbstractItem> results = new ArrayList<AbstractItem>();
		for(int i=0;i<voteCount;i++)
		{
			boolean voted = false;
			boolean voteEnalbe = false;
			// Only options already in selectedVotes get flags. They are marked voted when
			// chosenOptions holds their 1-based number, and enabled while voting time remains and
			// the user has not voted. Every other option is built with both flags false.
			for(VoteOptionItem item:selectedVotes)
			{
				if(i == item.optionIndex)
				{
					voted = !TextUtils.isEmpty(topic.chosenOptions)&&isOptionChosen(i+1);
					voteEnalbe = topic.voteTime.remaining>0&& !topic.voteInfo.hasVoted;
					break;
				}
			}
			results.add(new VoteOptionItem(this, topic, i,voteEnalbe,voted));
		}
		return results;
	}
	
	public void setVoteItems(ArrayList<AbstractItem> items)
	{
		Context context = SdkCore.getCurrentContext();
		// A new adapter replaces the previous one on each call, so lookups in selectVote go
		// through the current list.
		voteAdapter = new PostListAdapter(context, voteList,items);
		voteList.setAdapter(voteAdapter);
	}
	
	public void bindVoteSection()
	{
		// Only view type 1 shows the vote section; for other types it is hidden and nothing else
		// is bound.
		if(topic.viewType != 1)
		{
			voteLayout.setVisibility(View.GONE);
			return;
		}
		setVoteItems(buildVoteItems());
		voteButton.setEnabled(!selectedVotes.isEmpty());
		// 0: 可投票, 1: 已投票, 2: 已过期
		int state = 0;
		// Expiry takes precedence over having voted. Expiry also sets the static clickDisabled
		// flag, which every VoteOptionItem shares.
		if (topic.voteTime.remaining<=0)
		{
			VoteOptionItem.clickDisabled = true;
			state = 2;
		}
		else if (topic.voteInfo.hasVoted)
			state = 1;
		if (state == 2)
		{
			voteButtonLayout.setVisibility(View.GONE);
			voteTextView.setText(SdkCore.getCurrentContext().getResources().getString(
					R.string.kt_vote_expired));
		}
		else if (state == 1)
		{
			voteButtonLayout.setVisibility(View.GONE);
			voteTextView.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_vote_thank));
		}
		else
		{
			
			voteTextView.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_vote_now));
		}	
		
	}
		
	public String getSelectedVoteIds()
	{
		String voteIds = "";
		if(selectedVotes != null)
		{
			for(int i=0;i<selectedVotes.size();i++)
			{
				VoteOptionItem item = selectedVotes.get(i);
				// optionIndex is 0-based and the IDs are 1-based, e.g. indices 0 and 2 give "1,3".
				// The trailing comma is trimmed, and an empty selection gives an empty string.
				voteIds += item.optionIndex+1;
				voteIds +=",";
			}
			if(voteIds.length()>0)
			{
				voteIds = voteIds.substring(0, voteIds.length()-1);
			}
		}
		return voteIds;
	}

	public View getRootView()
	{
		return rootView;
	}

	@Override
	public void onItemAction(AbstractItem source, int action, Object args)
	{
		switch(action)
		{
			case 1:
			{
				// A selection is accepted only while voting time remains and the user has not
				// voted; deselection below has no such check.
				if(topic.voteTime.remaining>0 && !topic.voteInfo.hasVoted)
				{
					selectVote((VoteOptionItem)args);
				}
			}
			break;
			case 2:
			{
				deselectVote((VoteOptionItem) args);
			}
			break;
			case 3:
			{
				// Action 3 is forwarded to the item listener as code 50 with the same argument.
				notifyListener(50, args);
			}
			break;
			default:
			break;
		}
		
	}

	@Override
	public void onEvent(int event, int reason, Object data)
	{
		switch(event)
		{
			case 1:
			{
				bindTopic();
			}
			break;
			case 2:
			{
				// Reason 1 copies the returned counts and options when present, marks the topic
				// voted, and rebuilds the section, which then shows the voted or expired text. Any
				// other reason re-enables option clicks and the submit button.
				if(reason == 1)
				{
					VoteResult result = (VoteResult)data;
					if(result != null)
					{
						topic.voteInfo.votes = result.votes;
						topic.voteInfo.totalVotes = result.totalVotes;
						topic.voteInfo.options = result.options;
					}
					topic.voteInfo.hasVoted = true;					
					VoteOptionItem.clickDisabled = true;
					voteButtonLayout.setVisibility(View.GONE);
					bindVoteSection();
				}
				else
				{
					VoteOptionItem.clickDisabled = false;
					voteButton.setEnabled(true);
				}
				
			}
			break;
			default:
			break;
		}
		
	}
}
