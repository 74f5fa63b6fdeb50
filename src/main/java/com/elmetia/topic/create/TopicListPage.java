/*
 * Base for topic list pages that use the main navigator and listen for notifications 4002, 2002
 * and 2026 in addition to their parent's. On 2026 it rebuilds the rows from the topic models
 * already loaded and redisplays them. It keeps the scroll position, then logs the page view and a
 * new page entry under a page id chosen by the current read mode.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.TopicItem;
import com.elmetia.notification.Notification;
import com.elmetia.common.AppUtils;
import com.elmetia.adapter.DynamicViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public abstract class TopicListPage extends TopicListPage2 {
	public TopicListPage(Context context, Intent launchIntent, HashMap<String, Object> params) {
		super(context, launchIntent, params);
		super.setNavigator(ActivityStarter.getMainNavigator());
		if (launchIntent != null) {
			launchIntent.getIntExtra("category_id", 0);
		}
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		// These three ids come first and the parent's ids follow, so subclasses that concatenate
		// again keep all of them.
		pageConfig.eventIds = AppUtils.concatArrays(new int[] { 4002, 2002, 2026 },
				super.getPageConfig().eventIds);

	}

	@Override
	public void onNotification(Notification event) {
		super.onNotification(event);
		switch (event.notificationId) {
		case 2026: {
			if (topicItems != null && listView != null) {
				int position = listView.getFirstVisiblePosition();
				ArrayList<JsonParsable> list = new ArrayList<JsonParsable>();
				for (AbstractItem ai : topicItems) {
					// DynamicViewAdapter rows are left out of the model list passed to buildItems.
					if (!(ai instanceof DynamicViewAdapter)) {
						TopicItem ti = new TopicItem();
						ti.topic = (TopicInfo) ai.getModel();
						list.add(ti);
					}
				}
				topicItems.clear();
				topicItems.addAll(buildItems(list));
				showTopics(topicItems, 0);
				// setSelection is skipped for an empty list, so it never restores a position that
				// has no row.
				if (!topicItems.isEmpty()) {
					listView.setSelection(position);
				}
				// The view is recorded before pageId changes and the new entry after it, so each
				// record carries the id in force at that moment.
				super.recordPageView();
				super.getPageConfig().pageId = AppSettings.communityReadMode == 1 ? "simple_topic_list" : "topics";
				super.recordPageEntry();
			}
		}
			break;
		}
	}

}
