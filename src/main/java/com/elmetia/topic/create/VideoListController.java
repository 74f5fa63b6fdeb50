/*
 * Video variant of the topic list: it reuses the paging of TopicListPage and changes only the page
 * id, the title bar and the request it sends. The page id depends on whether communityReadMode is
 * 1.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;

import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.HashMap;

public class VideoListController extends TopicListPage implements ItemActionListener {
	public VideoListController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.pageId = AppSettings.communityReadMode == 1 ? "simple_video_list" : "topics_video";
		// An overlay page keeps the title bar from the base configuration; other pages get a
		// "video" title with a back button.
		if (!super.getPageConfig().isOverlay) {
			pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
			pageConfig.titleBarConfig.title = context.getString(R.string.kt_video);
			pageConfig.titleBarConfig.showBack = true;
		}
	}

	/**
	 * Ignores pullDirection and passes a fixed 0 as the fourth argument, so only the offset and
	 * page size change between pages.
	 */
	@Override
	public int createRequest(int pullDirection, int offset, int pageSize, RequestOptions options,
			RequestListenerAdapter callback) {
		return TopicApi.listTopicVideos(options, offset, pageSize, 0, callback);
	}
}
