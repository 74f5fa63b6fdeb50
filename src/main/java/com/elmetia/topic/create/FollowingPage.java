/*
 * Lists the topics the user follows, paging through TopicApi.listFollowedTopics with the cursor
 * and page size that the list machinery supplies. It adds its own title bar unless it is shown as
 * an overlay. It also subscribes to notification 2034, which FollowPage posts when this page
 * already exists, and reloads its data when that arrives.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;

import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.notification.Notification;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.common.AppUtils;

import java.util.HashMap;

public class FollowingPage extends TopicListPage implements ItemActionListener {
	public FollowingPage(Context context, Intent launchIntent, HashMap<String, Object> params) {
		super(context, launchIntent, params);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		// Read mode 1 selects the simple list id; any other value uses the standard one.
		pageConfig.pageId = AppSettings.communityReadMode == 1 ? "simple_following_list" : "topics_following";
		if (!super.getPageConfig().isOverlay) {
			pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
			pageConfig.titleBarConfig.title = context.getString(R.string.kt_follow);
			pageConfig.titleBarConfig.showBack = true;
		}
		// 2034 is put in front of the ids the parent classes already registered, so none of theirs
		// are lost.
		pageConfig.eventIds = AppUtils.concatArrays(new int[] { 2034 }, super.getPageConfig().eventIds);
	}

	@Override
	public int createRequest(int action, int cursor, int pageSize, RequestManager.RequestOptions options, RequestListenerAdapter listener) {
		// Only cursor and pageSize reach the API; action and options are not used here.
		return TopicApi.listFollowedTopics(cursor, pageSize, listener);
	}

	@Override
	public void onNotification(Notification event) {
		super.onNotification(event);
		if (event.notificationId == 2034) {
			loadData();
		}
	}

}
