/*
 * Shows one collection's detail page: a header that describes the collection, an optional
 * share-campaign banner that lists its rewards, and a list of the collection's topics. Loading
 * runs as a chain. loadData requests the collection detail. A successful reply replaces
 * collection, and prepareShare builds the header and, when there are rewards and sharing is on,
 * loads the reward icons as one batch whose callback builds the banner. loadTopicSummaries then
 * fetches summaries for the topics and binds them before the list is filled. Replies are routed by
 * comparing each request tag with detailRequestId, summaryRequestId and rewardRequestId, and
 * handleMessage answers message 70000 with the reward request.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.TopicAdapter2;
import com.elmetia.cache.Request;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.ShareResult;
import com.elmetia.model.TopicInfo;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.SnsMessage;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topicview.CollectionHeaderView;
import com.elmetia.util.Logger;
import com.elmetia.af.image.BatchImageCallback;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(8)
public class CollectionsDetailController extends BaseListPage implements BatchImageCallback, ItemActionListener {
	/**
	 * The collection on display. Each successful detail reply replaces the whole object, so code
	 * should read the field afresh rather than keep an earlier reference.
	 */
	public CollectionInfo collection;
	public boolean        loaded = false;
	/**
	 * Set once in the constructor. It gates the title-bar share button and whether prepareShare
	 * loads reward icons for the banner.
	 */
	public boolean        shareEnabled; // current shares is enabled or not;

	public CollectionHeaderView header;
	/**
	 * The banner view, inflated lazily by buildShareCampaign. A reward reply or resetList detaches
	 * it and sets it back to null, so the next build inflates and attaches a fresh one.
	 */
	public View                 shareView;
	public CollectionInfo       oldCollection;
	/**
	 * Set by scheduleNext. On a failed detail reply it decides between clearing this flag and
	 * calling hideLoading.
	 */
	public boolean              pullRefreshing;
	public String               source;

	public TextView footerText;

	/**
	 * Tags of the latest detail, summary and reward requests. onResult compares request.tag with
	 * each of them to pick the branch that handles a reply.
	 */
	public int detailRequestId;
	public int summaryRequestId;
	public int rewardRequestId;

	/**
	 * Takes the collection from the extras key "mode". Without it, the intent must carry a
	 * "page-params" list whose first entry is the collection id; only that id is set, and loadData
	 * fetches everything else.
	 */
	public CollectionsDetailController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		collection = (CollectionInfo) extras.get("mode");
		if (collection == null) {
			@SuppressWarnings("unchecked")
			String collectionId = ((ArrayList<String>) intent.getStringArrayListExtra("page-params")).get(0);
			CollectionInfo collection = new CollectionInfo();
			collection.id = collectionId;
			this.collection = collection;
		}
		this.source = (String) extras.get("source");

		shareEnabled = KTSNSUtils.getSharePlatforms(this.context) != null;
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_collections_detail_layout;
		pageConfig.pageId = "collection";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.title = context.getString(R.string.kt_collection);
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.hideAddButton = true;
		// The share button exists only when a share platform was found. Its click shows a toast
		// and stops if collection is null, and ignores the click while Tools.isThrottled reports
		// true.
		if (shareEnabled)
			pageConfig.titleBarConfig.addButton(R.drawable.kryptanium_icon_share, new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					if (collection == null) {
						AppUtils.showToastById(R.string.kt_content_already_removed);
						return;
					}
					if (Tools.isThrottled()) {
						return;
					}
					shareCollection(v);
				}
			});

		pageConfig.listIds = new int[] { R.id.kryptanium_collections_listview };
		// Only 2007 and 2008 have handling in this class, in onNotification.
		pageConfig.eventIds = new int[] { 2002, 2007, 2008 };
	}

	/**
	 * Adds a footer that does not react to clicks. It starts with the "no more topics" text, and
	 * onResult later switches it according to whether the collection has topics. The first detail
	 * request starts only after the footer is attached.
	 */
	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.kryptanium_collections_listview);

		ListView listView = this.listView;
		Activity activity = (Activity) SdkCore.getCurrentContext();
		LayoutInflater lif = activity.getLayoutInflater();
		View footer = lif.inflate(R.layout.kryptanium_adapterview_footer, null);
		footer.setVisibility(View.VISIBLE);
		footer.setOnClickListener(null);

		footerText = (TextView) footer.findViewById(R.id.kryptanium_footerview_text);
		footerText.setVisibility(View.VISIBLE);
		footerText.setText(R.string.kt_no_more_topic);
		listView.addFooterView(footer);
		loadData();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("source_page", source);
		params.put("collection_id", collection.id);
	}

	/**
	 * Message 70000 sends the share-reward request for this collection (type 1, its id as a
	 * string). The tag is kept in rewardRequestId for onResult. Every message, including this one,
	 * is still passed to the base class.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 70000:
			rewardRequestId = MessageApi.shareGame(1, String.valueOf(collection.id), null, this);
			this.addRequestTag(rewardRequestId);
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Creates the header only once. It then either loads the reward icons, so that onBatchLoaded
	 * builds the banner and places the header, or attaches the header on its own and shows the
	 * page. Removing the views before adding them keeps repeated refreshes from stacking copies.
	 */
	public void prepareShare(View rootView) {
		if (header == null) {
			header = new CollectionHeaderView(collection, this);
		}

		// With three reward items, three icon URLs are built at the small icon size. The batch
		// keeps their order, so a bitmap's index matches its item's index in buildShareCampaign.
		if (collection.rewards != null && shareEnabled) {
			int size = collection.rewards.items.size();
			String imageUrls[] = new String[size];
			for (int index = 0; index < size; index++)
				imageUrls[index] = AppUtils.buildImageUrl(((KTRewardItem) collection.rewards.items.get(index)).getIcon(),
						AppConfig.smallIconSize, AppConfig.smallIconSize);
			ImageUtil.loadBitmaps(imageUrls, ImageCacheManager.getThumbnailCache(), this);
		} else {
			listView.removeHeaderView(header.getRootView());
			if (shareView != null)
				listView.removeHeaderView(shareView);
			listView.removeHeaderView(header.getRootView());
			// Passing false for selectable keeps taps on the header from acting as list-item
			// clicks.
			listView.addHeaderView(header.getRootView(), null, false);
			super.show();
		}
	}

	@Override
	public void onBatchLoaded(String[] urls, Bitmap[] bitmaps) {
		if (super.isDestroyed())
			return;
		buildShareCampaign(urls, bitmaps);
		listView.removeHeaderView(header.getRootView());
		listView.addHeaderView(header.getRootView(), null, false);
		super.show();
	}

	@Override
	public void onBatchFailed(String[] urls) {
	}

	/**
	 * Writes the reward line into the banner. The bitmaps array must be indexed like
	 * collection.rewards.items. Each loaded icon gets a placeholder key in the text that
	 * KTCompoundText replaces with the bitmap; an item whose icon failed to load keeps only its
	 * text.
	 */
	public void buildShareCampaign(String[] urls, Bitmap[] bitmaps) {
		Activity a = (Activity) this.context;
		// Records whether shareView already existed, so that listeners and list attachment happen
		// only on the first inflation.
		boolean viewIsInited = true;

		if (shareView == null) {
			viewIsInited = false;
			shareView = a.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
		}

		TextView title = (TextView) shareView.findViewById(R.id.kt_item_title);
		title.setText(R.string.kt_campaign_share_Collections);

		String remain = "";
		int size = collection.rewards.items.size();
		StringBuilder rewards = new StringBuilder();
		rewards.append(a.getString(R.string.kt_campaign_rewards));
		HashMap<String, Bitmap> keyValues = new HashMap<String, Bitmap>();
		// Example: two items, Gold with value 10 whose icon loaded and Gem with value 2 whose icon
		// did not, give the rewards label, then key K, then "Goldx10, Gemx2". K is index 0 plus
		// the current millis, and only K is mapped to a bitmap.
		for (int index = 0; index < size; index++) {
			if (bitmaps[index] != null) {
				// unique placeholder key that the compound text replaces with the bitmap
				remain = String.valueOf(index + System.currentTimeMillis());
				rewards.append(remain);
				keyValues.put(remain, bitmaps[index]);
			}
			KTRewardItem item = (KTRewardItem) collection.rewards.items.get(index);
			rewards.append(item.getName());
			rewards.append('x');
			rewards.append(item.getValue());
			// The ", " separator goes only between items, never after the last one.
			if (index < size - 1)
				rewards.append(", ");
		}

		KTCompoundText content = (KTCompoundText) shareView.findViewById(R.id.kt_content);
		content.imageMap = keyValues;
		content.setImageText(rewards.toString());
		TextView remainTime = (TextView) shareView.findViewById(R.id.kt_item_time);
		String timeTitle = this.context.getResources().getString(R.string.kt_campaign_remain) + " ";
		long remainMillis = collection.rewards.remainTime;
		remain = Tools.formatRemainingTime(remainMillis);
		// The remaining time shows only when it is not negative and the formatter returned text.
		// Otherwise INVISIBLE hides the field but keeps its space in the layout.
		if (remainMillis >= 0 && remain != null) {
			remainTime.setVisibility(View.VISIBLE);
			remainTime.setText(timeTitle + remain);
		} else {
			remainTime.setVisibility(View.INVISIBLE);
		}
		// Only a newly inflated banner gets click handling and is added as a list header; later
		// calls just refill its text.
		if (!viewIsInited) {
			shareView.setOnTouchListener(new TouchListener());
			shareView.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					shareCollection(v);
				}
			});
			ListView listView = (ListView) getTitleBar().findViewById(R.id.kryptanium_collections_listview);
			listView.addHeaderView(shareView);
		}
	}

	@Override
	public void onResult(Request request, boolean success, Object data, Object error) {
		if (super.isDestroyed())
			return;
		// On success the collection is swapped, the header and banner are rebuilt, and the footer
		// text is set. The summary request follows, and the page is shown later from the summary
		// or icon path. On failure the refresh ends, the page is hidden, and error code 150103
		// also clears the headers and the list.
		if (detailRequestId == request.tag) {
			super.getPullRefreshView().finishRefresh();
			if (success) {
				// The previous instance is kept in oldCollection.
				oldCollection = collection;
				collection = (CollectionInfo) data;

				prepareShare(getTitleBar());
				header.setCollection(collection);
				// A null or empty topic list shows the "no topic yet" footer.
				if (collection.topics == null || collection.topics.size() == 0) {
					footerText.setText(R.string.kt_no_topic_yet);
				} else {
					footerText.setText(R.string.kt_no_more_topic);
				}

				loadTopicSummaries(collection.topics);
			} else {
				super.getPullRefreshView().finishRefresh();
				if (pullRefreshing)
					pullRefreshing = false;
				else
					super.hideLoading();

				super.hide();
				KTError errInfo = (KTError) error;
				if (errInfo.code == 150103)
					resetList();
				PageUtils.showKTError(error);
			}
		} else if (summaryRequestId == request.tag) {
			super.hideLoading();
			if (success) {
				Paginator items = (Paginator) data;
				if (items != null) {
					ArrayList<JsonParsable> list = items.getItems();
					for (int i = 0; i < collection.topics.size(); i++) {
						TopicInfo topic = (TopicInfo) collection.topics.get(i);

						int size = list == null ? 0 : list.size();
						for (int j = 0; j < size; j++) {
							if (topic.topicId == ((TopicInfo.Summary) list.get(j)).topicId) {
								((TopicInfo.Summary) list.get(j)).bind(topic);
								break;
							}
						}
					}
					// The whole topic list is set at offset 0, so the result replaces the list
					// rather than adding to it.
					super.setItems(collection.topics, 0);
				}
				super.show();
			} else {
				KTError errInfo = (KTError) error;
				Logger.debug("KTCollectionsDetailsController",
						"topicSummaries failed, errorCode = " + errInfo.code);
				AppUtils.showToast(errInfo.description);
				super.hide();
			}
		} else if (rewardRequestId == request.tag) {
			// Any successful reward reply, valid or expired, removes the banner and clears
			// shareView. A valid one also opens the reward page and requests the rewards by their
			// ids.
			if (success) {
				ShareResult result = (ShareResult) data;
				if (result.valid) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("model", result);
					ShareRewardPage2 shareReward = new ShareRewardPage2(this.context, null, params);
					super.openPage(this.context, shareReward);
					MessageApi.requestRewardsByIds(result.rewardIds, null);
				} else {
					AppUtils.showToastById(R.string.kt_reward_expired);
				}
				if (shareView != null) {
					ListView listView = (ListView) getTitleBar().findViewById(
							R.id.kryptanium_collections_listview);
					listView.removeHeaderView(shareView);
					shareView = null;
				}
			} else {
				PageUtils.showKTError(error);
			}
		}
	}

	/**
	 * Joins the topic ids with commas, so ids 7, 9 and 12 become "7,9,12" once the trailing comma
	 * is cut off. A null or empty list skips the request and fills and shows the list straight
	 * away.
	 */
	public void loadTopicSummaries(List<JsonParsable> topics) {
		int size = topics == null ? 0 : topics.size();
		String topicIds = "";
		for (int index = 0; index < size; index++) {
			TopicInfo topic = (TopicInfo) topics.get(index);
			topicIds += topic.topicId + ",";
		}
		if (topicIds.length() > 0) {
			topicIds = topicIds.substring(0, topicIds.length() - 1);
		}
		if (TextUtils.isEmpty(topicIds)) {
			super.setItems(topics, 0);
			super.show();
		} else {
			RequestOptions options = RequestOptions.obtain();
			// Sets refreshCache on the options, so the summary request is not left to an earlier
			// cached reply.
			options.refreshCache = true;
			summaryRequestId = TopicApi.getTopicSummaries(topicIds, options, this);
			super.addRequestTag(summaryRequestId);
		}
	}

	/**
	 * Detaches the header and banner and sets both to null, so the next prepareShare creates a new
	 * header. It then installs an empty adapter and resets the footer state with 0.
	 */
	public void resetList() {
		ListView listView = (ListView) getTitleBar().findViewById(R.id.kryptanium_collections_listview);
		if (header != null && header.getRootView() != null) {
			listView.removeHeaderView(header.getRootView());
			header = null;
		}
		if (shareView != null) {
			listView.removeHeaderView(shareView);
			shareView = null;
		}
		listView.setAdapter(new PostListAdapter(this.context, listView, null));
		super.updateFooterState(0);
	}

	@Override
	public void loadData() {
		// Without a collection no request is sent, and only the pull refresh is ended.
		if (collection == null) {
			super.getPullRefreshView().finishRefresh();
			return;
		}
		detailRequestId = TopicApi.getCollectionDetail(collection.id, this);
		super.addRequestTag(detailRequestId);
	}

	@Override
	public AbstractItem createListItem(JsonParsable item) {
		return new TopicAdapter2(this, (TopicInfo) item);
	}

	@Override
	public void onItemAction(AbstractItem item, int actionId, Object result) {
		switch (actionId) {
		case 0:
			PageUtils.openUser(this, result);
			break;
		case 1:
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mode", result);
			TopicReplyPage reply = new TopicReplyPage(this.context, null, params);
			super.openPage(this.context, reply);
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("collection_id", collection.getId());
			extras.put("topic_id", ((TopicInfo) result).topicId);
			break;
		case 50:
			ContentBinder.bind((String) result, listView, this, true);
			break;
		}
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);

		switch (notification.notificationId) {
		case 2007:
			// Counts change on collection, the instance the header shows.
			// The header is refreshed only while attached.
			if (collection != null)
				collection.likeCount++;
			if (!isDestroyed() && header != null) {
				header.onEvent(1, 0, null);
			}
			break;
		case 2008:
			if (collection != null)
				collection.likeCount--;
			if (!isDestroyed() && header != null) {
				header.onEvent(1, 0, null);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The flag makes a failed reload clear pullRefreshing instead of calling hideLoading.
	 */
	@Override
	public void scheduleNext() {
		super.scheduleNext();
		pullRefreshing = true;
		loadData();
	}

	/**
	 * Builds the share message from the collection's current fields. When the collection has no
	 * rewards, the reward text and icon are hidden and the page handler is not attached to the
	 * message.
	 */
	public void shareCollection(View v) {
		SnsMessage params = new SnsMessage();

		String format = context.getString(R.string.kt_topic_share);
		String content = AppUtils.formatString(format, SdkConfig.shareUrlFormat);
		params.title = collection.title;
		params.text = content;
		params.imageUrl = collection.coverUrl;
		params.successEvent = "elmetia_sns_share_success";
		params.extraInfo = collection.shareTag;
		params.extraParams = collection.shareParam;
		params.hideRewardText = collection.rewards == null;
		params.hideRewardIcon = collection.rewards == null;
		params.requireLogin = false;
		params.type = 1;
		params.contentId = String.valueOf(collection.id);
		params.link = collection.link;

		PopupMenuHelper.MenuParams menuParams = new PopupMenuHelper.MenuParams();
		menuParams.anchorView = v;
		// The offset equal to the anchor's width, together with END|TOP gravity, places the menu
		// against the right edge of the clicked view.
		menuParams.offsetX = menuParams.anchorView.getWidth();
		menuParams.gravity = Gravity.END | Gravity.TOP;
		if (collection.rewards != null) {
			params.handler = super.getHandler();
		}
		// The menu parameters go to the base onEvent before KTSNSUtils shows the share menu.
		super.onEvent(menuParams);

		KTSNSUtils.showShareMenu(this, SdkCore.getCurrentContext(), params, menuParams);
	}
}
