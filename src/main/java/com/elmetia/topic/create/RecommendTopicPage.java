/*
 * Topic list page that fills its items from TopicApi.listHighlightTopics and adapts its title bar
 * and frame style to whether the page is an overlay.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;

import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.HashMap;

public class RecommendTopicPage extends TopicListPage implements
		ItemActionListener {

	public RecommendTopicPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(BasePage.PageConfig cfg) {
		super.configurePage(cfg);

		// The page id depends on the community read mode: mode 1 uses the simple list id.
		cfg.pageId = AppSettings.communityReadMode == 1 ? "simple_recommended_list"
				: "topics_recommended";

		// The close button only shows when the page is an overlay, the same condition that turns
		// on frame style.
		cfg.hideCloseButton = !super.getPageConfig().isOverlay;

		TitleBarHelper.TitleBarConfig tbc = new TitleBarHelper.TitleBarConfig();
		cfg.titleBarConfig = tbc;
		tbc.title = context.getResources().getString(
				R.string.kt_recommended_topics);
		tbc.showBack = true;
	}

	@Override
	public int createRequest(int offset, int limit, int timeline,
			RequestManager.RequestOptions options, RequestListenerAdapter requestListener) {
		// The offset is not forwarded: every request starts at 0 with the given limit and
		// timeline.
		return TopicApi.listHighlightTopics(0, limit, timeline, options, requestListener);
	}

	@Override
	public boolean usesFrameStyle() {
		return super.getPageConfig().isOverlay;
	}

}
