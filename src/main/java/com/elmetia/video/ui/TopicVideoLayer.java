/*
 * Shows favorite, like and reply buttons over a video player for one topic and keeps them in step
 * with that topic's state. The constructor inflates the layout. bindLayer stores the player page,
 * builds the buttons from videoInfo, registers for notifications, then wires the click handlers,
 * so the button fields stay null until it runs. Clicks pass login checks and then go to
 * ContentBinder, or open a topic-creation page. update answers notifications by redrawing one
 * button, or for one id by re-fetching the topic through requestTopic, which rebinds the layer.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Author;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicInfo;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.draft.DraftManager;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.create.CreateTopicPage;
import com.elmetia.widget.IconButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * @exclude 
 * 这里是一个层，它显示在播放controller的最上层，和controller保持设置统一的可见性
 *
 */
public class TopicVideoLayer implements VideoPlayerPage.VideoLayer,Observer{
	/**
	 * Topic whose flags and counts the buttons show; update swaps in the instance carried by a
	 * notification for the same topic, so references taken earlier can go stale.
	 */
	public  TopicInfo videoInfo;
	/**
	 * Assigned only in bindLayer; update returns early while it is null, so notifications that
	 * arrive before binding are dropped.
	 */
	public  VideoPlayerPage page;
	public  IconButton favoriteButton;
	public  IconButton likeButton;
	public  IconButton replyButton;
	public  View layerView;
	public  TopicVideoLayer(TopicInfo videoInfo) {
		super();
		this.videoInfo = videoInfo;	
		// Inflated in the constructor with no parent, so createView can hand the view out before
		// bindLayer runs.
		layerView=View.inflate(SdkCore.getCurrentContext(), R.layout.kt_video_layer_for_topic, null);
	}
	
	@Override
	public void bindLayer(BasePage targetPage,Author video) {
		// The cast fails with ClassCastException if the page is not a VideoPlayerPage; the video
		// argument is not used here.
		page=(VideoPlayerPage)targetPage;
		// Must run before bindClickListeners, which dereferences the button fields created in
		// initButtons.
		initButtons();
		bindClickListeners(layerView);
	}
	
	@Override
	public View createView() {
	    return layerView;
	}
	
	/**
	 * Each IconButton wraps a sub-layout that already exists in layerView and takes its active
	 * state and count from videoInfo at call time; the reply button gets a count but no active
	 * state.
	 */
	public void initButtons(){
		favoriteButton=new IconButton( SdkCore.getCurrentContext(), layerView.findViewById(R.id.kt_video_favorite_layout));
		favoriteButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
		favoriteButton.setIcon(R.drawable.kt_icon_video_favorite);
		favoriteButton.setActive( SdkCore.getCurrentContext(),  videoInfo.favorited);
		favoriteButton.setCount(videoInfo.favoriteCount);
		
		likeButton=new IconButton( SdkCore.getCurrentContext(), layerView.findViewById(R.id.kt_video_like_layout));
		likeButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
		likeButton.setIcon(R.drawable.kt_icon_video_like);
		likeButton.setActive( SdkCore.getCurrentContext(),  videoInfo.liked);
		likeButton.setCount(videoInfo.likeCount);
		
		replyButton=new IconButton( SdkCore.getCurrentContext(), layerView.findViewById(R.id.kt_video_reply_layout));
		replyButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
		replyButton.setIcon(R.drawable.kt_icon_video_reply);
		replyButton.setCount(videoInfo.replyCount);
		
		// Registers for the five ids that update handles; each call to initButtons registers
		// again, including the call made through bindLayer in requestTopic.
		NotificationCenter.addObserver( this, 2013);
		NotificationCenter.addObserver( this, 2012);
		
		NotificationCenter.addObserver( this, 2007);
		NotificationCenter.addObserver( this, 2008);	
		
		NotificationCenter.addObserver( this, 4002);
	}
	
	public void bindClickListeners(View layerView){
		// Captured once at bind time and used by the handlers below, while some handlers still
		// look up the current context at click time.
		final Context context =  SdkCore.getCurrentContext();
		//back 返回
		layerView.findViewById(R.id.kt_back_layout).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The back tap goes to page.loadMessages and is skipped once the page is
				// destroyed.
				if (!page.isDestroyed()) {
					page.loadMessages(context);
				}
			}
		});
		
	    //收藏					
		favoriteButton.getView().setOnClickListener(new ThrottledClickListener() {				
				@Override
				public void onThrottledClick(View v) {
					// The flag is read before the login check; if login is required nothing is
					// toggled, and the button itself is redrawn only later by update.
					boolean isFavorite = videoInfo.favorited;
					if (!PageUtils.requireLoginWithIntent(page, null)) {
						return;
					}
					if (isFavorite) {
						ContentBinder.unfavorite(context, videoInfo, page);
					} else {
						ContentBinder.favorite(context, videoInfo, page);
					}
				}
		});
		
		//喜欢
		likeButton.getView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				onLikeClicked();
			}
		});
				
		//回复
		replyButton.getView().setOnClickListener(new ThrottledClickListener() {				
				@Override
				public void onThrottledClick(View v) {
					// The lock is checked before login, so a logged-out user sees the lock toast
					// rather than a login prompt.
					if (videoInfo.replyLocked) {
						AppUtils.showToastById(R.string.kt_tip_reply_locked);
						return;
					}
					if (!PageUtils.requireLoginWithIntent(page, null)) {
						return;
					}
					// The player is closed first, then a CreateTopicPage seeded with a draft built
					// from videoInfo is pushed on the main navigator.
					page.getDefaultNavigator().close(SdkCore.getCurrentContext());
					HashMap<String,Object> params = new HashMap<String,Object>();
					//草稿
					params.put("draft", DraftManager.createTopicDraft(context, videoInfo));
					Intent intent = new Intent();
					CreateTopicPage createPage = new CreateTopicPage(context, intent, params);
					ActivityStarter.getMainNavigator().pushPage( SdkCore.getCurrentContext(), createPage, null,null);
				}
		});
	}
	
	/**
	 * 点喜欢时调用
	 */
	public void onLikeClicked(){
		// Like or unlike is chosen from the current liked flag after login passes; the button is
		// not touched here.
		if (!PageUtils.requireLoginWithIntent(page, null)) {
			return;
		}
		if (videoInfo.liked) {
			ContentBinder.unlike(SdkCore.getCurrentContext(), videoInfo, page);
		} else {
			ContentBinder.like( SdkCore.getCurrentContext(), videoInfo, page);
		}
	}
	
	@Override
	public void onControlsVisibilityChanged(int visible) {
		// Only the top bar is animated. Showing makes the whole layer visible at once, while
		// hiding waits for the close animation to end before setting GONE. Any value other than
		// VISIBLE or GONE, such as INVISIBLE, does nothing.
		View view=layerView.findViewById(R.id.kt_video_top_layout);
		switch(visible) {
			case View.VISIBLE:
				view.startAnimation(AnimationUtils.loadAnimation( SdkCore.getCurrentContext(), R.anim.kt_video_title_to_show));
				layerView.setVisibility(View.VISIBLE);
				break;
			case View.GONE:
				Animation anim = AnimationUtils.loadAnimation( SdkCore.getCurrentContext(), R.anim.kt_video_title_to_close);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layerView.setVisibility(View.GONE);
					}
				});
				view.startAnimation(anim);
				break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Ignores notifications before bindLayer and after the page is destroyed.
		if (page == null || page.isDestroyed()) {
			return;
		}
		if (data == null || (data instanceof Notification) == false) {
			return;
		}
		Notification n = (Notification)data;
		// A TopicInfo carried by a notification replaces videoInfo only when it is the same topic;
		// notifications for other topics are ignored.
		if (n.firstObject != null && n.firstObject instanceof TopicInfo) {
			TopicInfo other = (TopicInfo)n.firstObject;
			// Both ids are compared as text, so a topicId of 42 matches "42" in the other object.
			if (!(other.topicId + "").equals(videoInfo.topicId + "")) {
				return;
			}
			videoInfo = other;
		}
		// 2007 and 2008 map to indices 0 and 1 (like button), 2012 and 2013 to 3 and 2 (favorite
		// button), and 4002 starts a fresh fetch.
		if (n.matchesId(2013)) {
			updateButtons(3);
		} else if (n.matchesId(2012)) {
			updateButtons(2);
		} else if (n.matchesId(2007)) {
			updateButtons(0);
		} else if (n.matchesId(2008)) {
			updateButtons(1);
		}else if (n.matchesId(4002)) {
			if (page != null) {
				requestTopic();
			}
		}
	}
	
	public void requestTopic() {
		// On success the first summary is applied onto videoInfo in place, bindLayer rebuilds the
		// buttons from it, and the page gets updateLikeState(false), unlike the true passed by
		// updateButtons.
		String topicId = videoInfo.topicId + "";
		int requestId = TopicApi.getTopicSummaries(topicId, null,
				new RequestListenerAdapter() {
			@Override
			public void onResult(Request request,boolean succeeded,Object input,Object data) {
				// The response can arrive after the page has gone, so it is checked first.
				if (page.isDestroyed()) {
					return;
				}
				if (succeeded) {
					Paginator topicList = (Paginator) input;
					if (topicList != null) {
						ArrayList<JsonParsable> topics = topicList.getItems();
						int size = topics.size();
						if (size > 0) {
							((TopicInfo.Summary) topics.get(0)).applyTopic(videoInfo);
							bindLayer(page, null);
							page.updateLikeState(false);
						}	
					}
				} else {
					// On failure, data is cast to KTError and its description is shown as a toast.
					KTError error = (KTError) data;
					AppUtils.showToast(error.description);
				}
			}
		});
		// Registers the request id with the page under its request tags.
		page.addRequestTag(requestId);
	}
	
	
	/**
	 * 0,1:喜欢状态变化
	 * 2,3:收藏状态变化
	 * @param index
	 * */
	
	public void updateButtons(int index){
		// Redraws one button from videoInfo using the three-argument setActive. Indices 0 and 1
		// also tell the page to update like state, and any index outside 0 to 3 does nothing.
		Context context= SdkCore.getCurrentContext();
		switch(index){
		 case 0:
		 case 1:
			 likeButton.setActive(context, videoInfo.liked, true);
			 likeButton.setCount(videoInfo.likeCount);
			 page.updateLikeState(true);
			 break;
		 case 2:
		 case 3:
			 favoriteButton.setActive(context, videoInfo.favorited, true);
			 favoriteButton.setCount(videoInfo.favoriteCount);
			 break;
		}
	}
}
