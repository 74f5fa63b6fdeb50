/*
 * Base for a paged topic list whose subclasses supply the list request through createRequest,
 * using the category id from the intent. A list response goes to loadTopicsByIds, which fetches
 * summaries for the TopicInfo entries by a comma-joined id string and applies each summary onto
 * its topic in place. buildItems then wraps each topic in an adapter chosen by the read mode.
 * showTopics replaces topicItems on the first page or appends to it, and loadAds fills promoted
 * units into the same list. Notifications patch visible items or trigger a reload, and
 * onItemAction routes row actions to ContentBinder, pages and a popup menu.
 */
package com.elmetia.topic.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ad.view.AdViewBuilder;
import com.elmetia.adapter.DynamicViewAdapter;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.cache.CacheCleaner;
import com.elmetia.cache.CacheableRequest;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.login.LoginManager;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.MessageAction;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.TopicItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.draft.DraftManager;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * 列表样式
 */
public abstract class TopicListPage2 extends BaseListPage implements ItemActionListener {
	/**
	 * Handed to the PostListAdapter built for the first page; later pages and ad units are added
	 * to this list, after which the adapter is notified.
	 */
	public ArrayList<AbstractItem> topicItems;
	/**
	 * Sum of paginator.getCount() over the responses since the last reset; notification 2002 and
	 * scheduleNext set it back to 0.
	 */
	public int loadedCount;
	/**
	 * Stays 0 when the intent is null or has no "category_id" extra; passed unchanged to
	 * createRequest.
	 */
	public int categoryId;

	public TopicListPage2(Context context, Intent intent, HashMap<String, Object> arguments) {
		super(context, intent, arguments);
		if (intent != null) {
			this.categoryId = intent.getIntExtra("category_id", 0);
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.quickActionIcon = R.drawable.kryptanium_topic_button_bg;
		config.layoutResId = R.layout.kryptanium_topic_layout;
		config.animationStyle = 1;
		config.hideCloseButton = !config.isOverlay;
		config.listIds = new int[]{R.id.kryptanium_topic_listview};
		config.scrollIds = new int[]{R.string.kt_no_more_topic, R.string.kt_no_topic_yet};
		config.eventIds = new int[]{
				2002,
				2000,
				2001,
				2003,
				2012,
				2013,
				2007,
				2008,
				2004,
				2005,
				2022,
				2020,
				2023,
				2024,
				4002,
		};
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		listView = (ListView)view.findViewById(R.id.kryptanium_topic_listview);
		// The empty ViewStub header is added before setupAdapter sets the first adapter.
		listView.addHeaderView(new ViewStub(context));

		super.bindPullRefresh(listView);
		setupAdapter(view);

		// The loading state set here is cleared in the loadData callback or, when pendingRequests
		// is in use, once both keys are present.
		showLoading();
		loadData();
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		switch (notification.notificationId) {
		case 2002:
			// Resets the running count and sets the pending flag that the next loadData reads
			// through consumePending() for refreshCache.
			loadedCount = 0;
			setPending(true);
			reload();
			break;
		case 2003:
			BaseJsonModel model = (BaseJsonModel)notification.firstObject;
			AbstractItem item = PageUtils.findVisibleItem(listView, String.valueOf(model.topicId));
			if (item != null) {
				item.onEvent(3, 0, model.replyId);
				item.refreshFromAdapter(listView);
			}
			break;
		// Handled the same way as 2003; an item that findVisibleItem does not return is left
		// untouched.
		case 2005:
			model = (BaseJsonModel)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, String.valueOf(model.topicId));
			if (item != null) {
				item.onEvent(3, 0, model.replyId);
				item.refreshFromAdapter(listView);
			}
			break;
		case 2001:
			// The summary is refetched with refreshCache true and applied only when its id, turned
			// to a string, equals pagination.topicId; for example id 42 matches topicId "42".
			final TopicReplyPagination pagination = (TopicReplyPagination)notification.firstObject;
			RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
			options.refreshCache = true;
			TopicApi.getTopicSummaries(pagination.topicId, options, new RequestListenerAdapter() {
				@Override
				public void onResult(Request req, boolean success, Object result, Object tag) {
					hideLoading();
					if (success) {
						Paginator paginator = (Paginator)result;
						if (paginator != null) {
							ArrayList<JsonParsable> items = paginator.getItems();
							if (!items.isEmpty() && pagination.topicId.equals("" + ((TopicInfo.Summary)items.get(0)).id)) {
								AbstractItem item = PageUtils.findVisibleItem(listView, String.valueOf(pagination.topicId));
								if (item != null) {
									((TopicInfo.Summary)items.get(0)).applyTo((TopicInfo)item.getModel());
									item.refreshFromAdapter(listView);
								}
							}
						}
					}
				}
			});
			break;
		case 2007:
		case 2008:
			// 2007 and 2008 both send event 1 to the matched item, and 2012 and 2013 send event 2;
			// only the item's own handler gives these events meaning.
			TopicInfo topic = (TopicInfo)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, String.valueOf(topic.id));
			if (item != null) {
				item.onEvent(1, 0, null);
				item.refreshFromAdapter(listView);
			}
			break;
		case 2012:
		case 2013:
			topic = (TopicInfo)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, String.valueOf(topic.id));
			if (item != null) {
				item.onEvent(2, 0, null);
				item.refreshFromAdapter(listView);
			}
			break;
		case 2020:
			topic = (TopicInfo)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, String.valueOf(topic.id));
			if (item != null) {
				((TopicInfo)(item.getModel())).locked = topic.locked;
				item.refreshFromAdapter(listView);
			}
			break;
		case 2023:
		case 2024:
			topic = (TopicInfo)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, String.valueOf(topic.id));
			if (item != null) {
				((TopicInfo)(item.getModel())).highlighted = topic.highlighted;
				item.refreshFromAdapter(listView);
			}
			break;
		case 4002:
			// Collects the TopicInfo models in topicItems, which leaves out ad units, and
			// refetches their summaries bypassing the cache. With a null paginator, setLoadResult
			// is skipped, and offset 0 is passed on to showTopics.
			if (topicItems != null && !topicItems.isEmpty()) {
				ArrayList<JsonParsable> models = new ArrayList<JsonParsable>();
				for (AbstractItem absItem : topicItems) {
					IdentifiableItem modelx = absItem.getModel();
					if (modelx instanceof TopicInfo) {
						models.add((JsonParsable)modelx);
					}
				}
				if (!models.isEmpty()) {
					loadTopicsByIds(null, models, 0, true);
				}
			}
			break;
		case 2004:
			topic = (TopicInfo)notification.firstObject;
			item = PageUtils.findVisibleItem(listView, topic.getId());
			if (item != null) {
				PostListAdapter adapter = PostListAdapter.fromView(listView);
				adapter.removeItem(item);
				adapter.notifyDataSetChanged();
			}
			// The cached topic-list response is cleared whether or not the deleted topic was found
			// in the list.
			CacheCleaner.clear(TopicApi.topicListPath());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemAction(AbstractItem item, int what, Object arg) {
		// Codes 0 and 1 open a user or a TopicReplyPage with arg as "mode", 3 opens the reply
		// editor, 4 to 7 map to like, unlike, favorite and unfavorite, 50 opens an image and 10
		// shows the row menu.
		switch (what) {
		case 0:
			PageUtils.openUser(this, arg);
			break;
		case 1:
			Intent searchIntent = new Intent();
			searchIntent.putExtra("from_topic_list", true);
			searchIntent.putExtra("pageSource", super.getPageConfig().pageId);
			HashMap<String, Object> searchAgruments = new HashMap<String, Object>();
			searchAgruments.put("mode", arg);
			TopicReplyPage searchPage = new TopicReplyPage(context, searchIntent, searchAgruments);
			openPage(context, searchPage);
			break;
		case 4:
			ContentBinder.like(context, (TopicInfo)arg, this);
			break;
		case 5:
			ContentBinder.unlike(context, (TopicInfo)arg, this);
			break;
		case 6:
			ContentBinder.favorite(context, (TopicInfo)arg, this);
			break;
		case 7:
			ContentBinder.unfavorite(context, (TopicInfo)arg, this);
			break;
		case 3:
			Intent intent = new Intent();
			intent.putExtra("pageSource", super.getPageConfig().pageId);
			if (PageUtils.requireLoginWithIntent(this, intent)) {
				TopicInfo topicCopy = (TopicInfo)arg;
				if (topicCopy.locked) {
					AppUtils.showToastById(R.string.kt_tip_reply_locked);
				}
				else {
					// Registers for 2001 before opening the editor, so the 2001 branch of
					// onNotification can refresh this topic's summary; a locked topic only shows a
					// toast.
					NotificationCenter.addObserver(this, 2001);
					HashMap<String, Object> arguments = new HashMap<String, Object>();
					arguments.put("draft", DraftManager.createTopicDraft(context, (TopicInfo)arg));
					CreateTopicPage page = new CreateTopicPage(context, intent, arguments);
					openPage(context, page);
				}
			}
			break;
		case 50:
			ContentBinder.openImage((String)arg, listView, this, true);
			break;
		case 10:
			final TopicInfo topicCopy = (TopicInfo)arg;
			View anchorView = PageUtils.findViewForItem(listView, item).findViewById(R.id.kt_item_menu);
			PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
			params.anchorView = anchorView;
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.menu = new ActionMenuBuilder(context);
			((Activity)context).getMenuInflater().inflate(R.menu.kryptanium_menu_topic, params.menu);
			// Delete is offered only for the user's own topic, and manage only with a logged-in
			// user and a nonzero managePermission.
			if (!topicCopy.author.isSelf()) {
				params.menu.removeItem(R.id.kt_menu_delete);
			}
			if (LoginManager.getLoginUser() == null || MessageAction.managePermission == 0){
				params.menu.removeItem(R.id.kt_menu_manage);
			}
			params.styleConfig = new MenuDialog.OnItemSelectedListener() {
				@Override
				public void onItemSelected(MenuDialog menu, MenuItem item) {
					int itemId = item.getItemId();
					if (itemId == R.id.kt_menu_report) {
						ContentBinder.report(context, (TopicInfo)arg, TopicListPage2.this);
					}
					else if (itemId == R.id.kt_menu_delete) {
						ContentBinder.delete(context, (TopicInfo)arg, TopicListPage2.this);
					}
					else if (itemId == R.id.kt_menu_manage) {
						HashMap<String,Object> arguments = new HashMap<String, Object>();
						arguments.put("model", topicCopy);
						arguments.put("type", 1);
						Intent manageIntent = new Intent();
						manageIntent.putExtra("pageSource", getPageConfig().pageId);
						UserManagePage manage = new UserManagePage(context, manageIntent,arguments);
						TopicListPage2.this.openPage(context, manage);
					}
				}
			};
			super.showPopupMenu(params);
			break;
		default:
			break;
		}
	}

	/**
	 * Read mode 1 forces the "banner" layout and mode 2 forces "card"; other modes keep the
	 * configured layout. A refresh runs only on a change, so config "card" with mode 1 becomes
	 * "banner" and refreshes. The layout must be non-null for the equals call.
	 */
	public PromoteManager loadAdConfig() {
		PromoteManager manager = PromotionManager.getPosition("ad_topic_list");
		if (manager != null) {
			String prevStyle = manager.config.layout;
			switch (AppSettings.communityReadMode) {
			case 1:
				manager.config.layout = "banner";
				break;
			case 2:
				manager.config.layout = "card";
				break;
			default:
				break;
			}

			if (!manager.config.layout.equals(prevStyle)) {
				manager.refresh();
			}
		}
		return manager;
	}

	public void loadAds(int offset, int count) {
		Resources resources = SdkCore.getCurrentContext().getResources();
		// Ad width is the screen width minus six card margins, converted to dp; for example, 1080
		// px with a 24 px margin leaves 936 px before conversion.
		int widthPx = ScreenInfo.bounds.width() - resources.getDimensionPixelSize(R.dimen.kt_card_hmargin) * 6;
		int width = ViewUtils.pxToDp(SdkCore.getCurrentContext(), widthPx);
		final PromoteManager manager = loadAdConfig();
		InterstitialAds.showAdWithCallback(manager, offset, count, width, new PromoteManager.SlotListener() {
			@Override
			public void onSlotReady(PromoteManager.PromoteSlot slot) {
				// The list is changed only when the slot has units and the page is alive, and the
				// change runs on the UI thread through runOnUiThread.
				if (slot.hasUnits() && !isDestroyed()) {
					((Activity)SdkCore.getCurrentContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							manager.fillList(topicItems, slot, new PromoteManager.UnitConverter() {
								@Override
								public Class getUnitClass() {
									return DynamicViewAdapter.class;
								}
								
								@Override
								public Object createItem(PromoteUnit unit) {
									// A null unit yields a null item. In read mode 1 the ad view
									// gets the large-banner parameter; otherwise it gets a rounded
									// background.
									DynamicViewAdapter adapter = null;
									if (unit != null) {
										adapter = new DynamicViewAdapter(null, unit);
										if (AppSettings.communityReadMode == 1) {
											adapter.putParam(AdViewBuilder.bannerLargeKey, true);
										}
										else {
											adapter.putParam(AdViewBuilder.roundRectBgKey, true);
										}
									}
									return adapter;
								}
							});
							PostListAdapter.fromView(listView).notifyDataSetChanged();	
						}
					});
				}
			}
		});
	}

	public ArrayList<AbstractItem> buildItems(ArrayList<JsonParsable> topics) {
		// A null list counts as empty. A TopicItem is unwrapped to its topic, and entries that are
		// not TopicInfo after unwrapping are dropped, so ad units never come from here.
		int count = (topics == null ? 0 : topics.size());
		ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
		for (int i = 0; i < count; i++) {
			Object topic = topics.get(i);
			if (topic instanceof TopicItem) {
				topic = ((TopicItem)topics.get(i)).topic;
			}
			if (topic instanceof TopicInfo) {
				if (AppSettings.communityReadMode == 1) {
					items.add(new TopicSummaryAdapter(this, (TopicInfo)topic));
				}
				else {
					items.add(new TopicAdapter(this, (TopicInfo)topic));
				}
			}
		}
		return items;
	}

	public void showTopics(ArrayList<AbstractItem> items, int offset) {
		PostListAdapter postListAdapter = null;
		if (listView != null) {
			// The first page replaces topicItems and creates a new adapter; later pages are bound
			// to the existing adapter and appended. items must be non-null because items.size() is
			// read below even when listView is null.
			if (super.isFirstPage(offset)) {
				topicItems = items;
				postListAdapter = new PostListAdapter(context, listView, topicItems);
				listView.setAdapter(postListAdapter);
			}
			else {
				postListAdapter = PostListAdapter.fromView(listView);
				int count = (items == null ? 0 : items.size());
				for (int i = 0; i < count; i++) {
					AbstractItem item = items.get(i);
					item.setAdapter(postListAdapter);
					topicItems.add(item);
				}
				postListAdapter.notifyDataSetChanged();
			}	
		}
		// Ads are requested for this batch's offset and size, after the items are in topicItems.
		loadAds(offset, items.size());
		if (postListAdapter != null) {
			postListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initialize(Context context) {
		// The ad manager is refreshed before the base initialization runs.
		PromoteManager manager = loadAdConfig();
		if (manager != null) {
			manager.refresh();
		}

		super.initialize(context);
	}

	@Override
	public boolean usesFrameStyle() {
		return super.getPageConfig().isOverlay;
	}

	public void setupAdapter(View rootView) {
		// The adapter starts with null items until the first page arrives through showTopics.
		PostListAdapter adapter = new PostListAdapter(context, listView, null);
		listView.setAdapter(adapter);
	}

	public void loadTopicsByIds(final Paginator paginator, final ArrayList<JsonParsable> topics, final int offset, boolean followReleated) {
		// When no entry unwraps to a TopicInfo, no summary request is made, and buildItems returns
		// an empty list for showTopics.
		final int count = (topics == null ? 0 : topics.size());
		boolean hasTopic = false;
		for (int i = 0; i < count; i++) {
			Object topic = topics.get(i);
			if (topic instanceof TopicItem) {
				topic = ((TopicItem)topics.get(i)).topic;
			}
			if (topic instanceof TopicInfo) {
				hasTopic = true;
				break;
			}
		}

		if (!hasTopic) {
			if (paginator != null) {
				setLoadResult(paginator, false, 20);
			}
			showTopics(buildItems(topics), offset);
			show();
		}
		else {
			// Ids are joined with a trailing comma that is then trimmed: topics 3 and 7 give
			// "3,7," and then "3,7".
			String ids = "";
			for (int i = 0; i < count; i++) {
				Object topic = topics.get(i);
				if (topic instanceof TopicItem) {
					topic = ((TopicItem)topics.get(i)).topic;
				}
				if (topic instanceof TopicInfo) {
					ids += ((TopicInfo)topic).id + ",";
				}
			}
			if (ids.length() > 0) {
				ids = ids.substring(0, ids.length() - 1);
			}
			RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
			// followReleated decides whether the summary request bypasses the cache.
			options.refreshCache = followReleated;
			int reqId = TopicApi.getTopicSummaries(ids, options, new RequestListenerAdapter() {
				@Override
				public void onResult(Request req, boolean success, Object result, Object tag) {
					hideLoading();
					if (success) {
						Paginator paginator = (Paginator)result;
						if (paginator != null) {
							ArrayList<JsonParsable> summaries = paginator.getItems();
							// Each topic takes the first summary whose id equals its own; a topic
							// with no matching summary keeps its current data.
							for (int i = 0; i < count; i++) {
								Object topic = topics.get(i);
								if (topic instanceof TopicItem) {
									topic = ((TopicItem)topics.get(i)).topic;
								}

								if (topic instanceof TopicInfo) {
									TopicInfo topicInfo = (TopicInfo)topic;									
									int len = summaries == null ? 0 : summaries.size();
									for (int j = 0; j < len; j++) {
										if (topicInfo.id == ((TopicInfo.Summary)summaries.get(j)).id) {
											((TopicInfo.Summary)summaries.get(j)).applyTo(topicInfo);
											break;
										}
									}
								}
							}
							showTopics(buildItems(topics), offset);
						}
						show();
					}
					else {
						// On failure, tag is cast to KTError for the toast and the page is hidden.
						AppUtils.showToast(((KTError)tag).description);
						hide();
					}

					// This is the method's paginator parameter, because the one read from result
					// is scoped to the success block; the load result is marked failed when
					// success is false.
					if (paginator != null) {
						setLoadResult(paginator, !success, 20);
					}
				}
			});
			addRequestTag(reqId);
		}
	}

	/**
	 * When set, the list callback adds "topicList" and hides loading only once the table holds two
	 * keys, after which the table is cleared and set to null.
	 */
	public Hashtable<String, String> pendingRequests;
	@Override
	public void loadData() {
		// The top offset goes to the request, while the bottom offset is the display offset that
		// showTopics uses to tell a first page from a later one.
		final int offset = getRefreshOffsetTop();
		final int count = getPageSize();
		final int index = getRefreshOffsetBottom();
		// The "more" event is logged only for a later page while topics are already shown.
		if (offset > 0 && topicItems != null && !topicItems.isEmpty()) {
			Analytics.logEvent(context, "elmetia_community_topic_more", null);
		}

		RequestManager.RequestOptions options= RequestManager.RequestOptions.obtain();
		// refreshCache takes the pending flag that notification 2002 sets through setPending.
		options.refreshCache = consumePending();
		int reqId = createRequest(categoryId,offset, count,options, new RequestListenerAdapter() {
			@Override
			public void onResult(Request req, boolean success, Object result, Object tag) {
				getPullRefreshView().finishRefresh();
				if (!isDestroyed()) {
					if (pendingRequests != null) {
						pendingRequests.put("topicList", "topicList");
						if (pendingRequests.size() == 2) {
							hideLoading();
							pendingRequests.clear();
							pendingRequests = null;
						}
					}
					else {
						hideLoading();
					}

					if (success) {
						Paginator paginator = (Paginator)result;
						if (paginator != null) {
							ArrayList<JsonParsable> topics = paginator.getItems();
							loadedCount += paginator.getCount();
							int total = paginator.total;
							// Summaries bypass the cache when the list request is not cacheable or
							// had clearCache set, so they stay as fresh as the list they decorate.
							boolean followRelated = (!(req instanceof CacheableRequest) || ((CacheableRequest)req).clearCache);
							loadTopicsByIds(paginator, topics, index, followRelated);
						}
					}
					else {
						AppUtils.showToast(((KTError)tag).description);
					}
					// Called on success and on failure, but only while the page is not destroyed.
					onLoadFinished(req, success, result, tag);
				}
			}
		});

		super.addRequestTag(reqId);
	}
	
	/**
	 * 子类覆盖,创建列表请求
	 */
	public int createRequest(int categoryId,int offset, int count,RequestManager.RequestOptions options,RequestListenerAdapter requestListener) {
		// Subclasses issue the list request here and return its id, which loadData registers with
		// addRequestTag; this base version issues nothing and returns 0.
		return 0;
	}

	/**
	 * Hook for subclasses, run after each list response has been handled.
	 */
	public void onLoadFinished(Request req, boolean success, Object result, Object tag) {}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		// Resets the count before reload so the fresh load starts summing from zero.
		loadedCount = 0;
		reload();
		ViewUtils.hideKeyboard(rootView);
	}

	@Override
	public void onQuickAction() {
		super.onQuickAction();
		// Opens the topic editor after the base quick action has run.
		ContentBinder.openTopicEditor(context, this);
	}
}
