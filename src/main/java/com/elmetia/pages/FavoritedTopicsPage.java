/*
 * Lists the topics a user has favorited, one page per request, with pull-to-refresh. onViewCreated
 * installs an empty PostListAdapter and calls loadData, which requests favorites from the current
 * refresh offset. onResult feeds the returned Paginator into the list and reports the load state
 * to the base page. Item actions open a topic's reply page or a user. For the logged-in owner
 * only, they show a popup menu, and the chosen item is passed to ContentBinder.
 */
package com.elmetia.pages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.SimpleTopicAdapter;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicInfo;
import com.elmetia.notification.Notification;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.create.TopicReplyPage;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class FavoritedTopicsPage extends BaseListPage implements ItemActionListener, MenuDialog.OnItemSelectedListener {

	public String userId;
	public boolean isMyProfile;
	
	public FavoritedTopicsPage(Context context, Intent intent, String uid) {
		super(context, intent, null);
		this.userId = uid;
		// A null intent or a missing extra means the page is not the user's own. The flag only
		// selects the pageId in configurePage.
		isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);
	}
	
	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_liker_layout;
		pageConfig.animationStyle = 1;
		pageConfig.pageId = isMyProfile ? "my_favorited_topics" : "user_favorated_topics";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_favorite);
		pageConfig.listIds = new int[]{R.id.kryptanium_topic_listview};
		pageConfig.scrollIds = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
		// Event 2013 is handled in onNotification, which updates the matching topic in place.
		pageConfig.eventIds = new int[]{2013};
	}
	
	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		listView = (ListView) root.findViewById(R.id.kryptanium_topic_listview);
		PostListAdapter adapter = new PostListAdapter(context, listView, null);
		listView.setAdapter(adapter);
		super.bindPullRefresh(listView);
		loadData();
		// The loading indicator appears after the first request is queued. onResult hides it on
		// both success and failure.
		super.showLoading();
	}
	
	@Override
	public void loadData() {
		// onResult reads the offset and count again rather than keeping them with the request. It
		// relies on them not changing while the request is pending.
		int offset = super.getRefreshOffsetTop();
		int count = super.getPageSize();
		super.addRequestTag(UserApi.listTopicFavorites(userId, offset, count, this));
	}
	
	@Override
	public void onResult(Request request, boolean success, final Object data, Object error) {
		int offset = super.getRefreshOffsetTop();
		int count = super.getPageSize();
		// Results that arrive after the page is destroyed are dropped, including the loading and
		// refresh state changes.
		if (!super.isDestroyed()) {
			super.hideLoading();
			super.getPullRefreshView().finishRefresh();
			Paginator paginator = null;
			if (success) {
				paginator = (Paginator) data;
				// New items are placed at the same offset the request was made with.
				super.setItems(paginator.getItems(), offset);
				super.show();
			}else{
				PageUtils.showKTError(error);
				super.hide();
			}
			// On failure paginator stays null and the failure flag is true. On success the
			// paginator and the requested count are passed on.
			super.setLoadResult(paginator, !success, count);
		}
	}
	
	@Override
	public AbstractItem createListItem(JsonParsable model) {
		// Every model must be an IdentifiableItem. Any other type throws ClassCastException here.
		return new SimpleTopicAdapter(this, (IdentifiableItem)model);
	}
	
	@Override
	public void scheduleNext() {
		super.scheduleNext();
		super.reload();
	}
	
	@Override
	public void onItemAction(AbstractItem item, int actionType, Object data) {
		switch (actionType) {
			case 1://enter topicReplyPage
				TopicInfo topic = (TopicInfo) data;
				if (topic != null) {
				   // A removed topic shows a toast and opens nothing.
				   if(topic.isRemoved()){
					   AppUtils.showToastById(R.string.kt_content_already_removed);
					   return;
				    }
					HashMap<String, Object> params = new HashMap<String, Object>();
					// TopicReplyPage receives the topic under the "mode" key.
					params.put("mode", topic);
					TopicReplyPage page = new TopicReplyPage(SdkCore.getCurrentContext(), null, params);
					super.openPage(context, page);
				}
				break;
				
			case 2:
				PageUtils.openUser(this, data);
				break;
				
			case 3:
				// only the owner of the favorites gets the menu
				if (!LoginManager.isLoggedIn() || !(LoginManager.getLoginUser().userId.equals(userId))) {
					break;
				}
				PopupMenuHelper.MenuParams menuParams = new PopupMenuHelper.MenuParams();
				menuParams.menu = new ActionMenuBuilder(context);
				// context must be an Activity here, because its MenuInflater fills the menu.
				Activity activity = (Activity) context;
				MenuInflater inflater = activity.getMenuInflater();
				// The first inflated item must be a PhotoMenuItem. It carries the topic data that
				// onItemSelected reads back.
				inflater.inflate(R.menu.kryptanium_menu_favorited, menuParams.menu);
				((PhotoMenuItem) menuParams.menu.getItem(0)).setData(data);
				menuParams.styleConfig = this;
				ListView listView = (ListView) rootView.findViewById(R.id.kryptanium_topic_listview);
				super.onEvent(menuParams);
				// The popup is anchored at the tapped item inside the topic list view.
				PopupMenuHelper.showMenuAtItem(context, listView, item, menuParams);
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onItemSelected(MenuDialog menu, MenuItem item) {
		// Every selected item is cast to PhotoMenuItem, so each item in the favorited menu must be
		// one. Its data is passed with this page to ContentBinder.handleTopicAction.
		PhotoMenuItem photoMenuItem = (PhotoMenuItem) item;
		ContentBinder.handleTopicAction(context, (TopicInfo) photoMenuItem.getData(), this);
	}

	@Override
	public void onNotification(Notification task) {
		super.onNotification(task);
		if (task.notificationId == 2013) {
			// The notification's firstObject must be a TopicInfo. notifyDataSetChanged redraws the
			// list after the adapter updates that topic.
			TopicInfo topic = (TopicInfo) task.firstObject;
			ListView listView = (ListView) rootView.findViewById(R.id.kryptanium_topic_listview);
			PostListAdapter adapter = PostListAdapter.fromView(listView);
			adapter.updateTopic(topic);
			adapter.notifyDataSetChanged();
		}
	}
}
