/*
 * Lists recently viewed topics from AppSettings.recentViewedTopics. It wraps each in a
 * SimpleTopicAdapter and shows them through a PostListAdapter on the page's ListView. Taps return
 * through onItemAction: action 1 opens a TopicReplyPage for that topic, and action 2 opens a user
 * profile.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.SimpleTopicAdapter;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.TopicInfo;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.TopicReplyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近浏览的主题
 */
public class RecentTopicsPage extends BaseListPage implements ItemActionListener {

    public RecentTopicsPage(Context context, Intent startParams,
            HashMap<String, Object> pageParams) {
        super(context, startParams, pageParams);
        super.setNavigator(ActivityStarter.getMainNavigator());
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kt_list;
        config.pageId = "recent_viewed_topics";
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // listView must be set before loadData attaches the adapter.
        listView = (ListView) contentView.findViewById(R.id.kt_list);
        loadData();
        super.show();
    }

    @Override
    public void loadData() {
        // With no topics no adapter is set, and the list stays empty.
        if (!AppSettings.recentViewedTopics.isEmpty()) {
            List<AbstractItem> items = new ArrayList<AbstractItem>(
                    AppSettings.recentViewedTopics.size());
            // Reverse order: the last stored topic comes first, so [t1, t2, t3] shows as t3, t2,
            // t1.
            for (int i = AppSettings.recentViewedTopics.size() - 1; i >= 0; --i) {
                AbstractItem item = new SimpleTopicAdapter(this,
                        AppSettings.recentViewedTopics.get(i));
                items.add(item);
            }
            PostListAdapter adapter = new PostListAdapter(context, listView, items);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int actionId, Object data) {
        switch (actionId) {
            case 1: {
                TopicInfo topic = new TopicInfo();
                // getId returns a String; Long.parseLong throws NumberFormatException if it is not
                // a plain decimal number.
                topic.topicId = Long.parseLong(((IdentifiableItem) data).getId());
                HashMap<String, Object> params = new HashMap<String, Object>();
                // TopicReplyPage receives the TopicInfo under the key "mode"; only topicId is set
                // on it.
                params.put("mode", topic);
                TopicReplyPage page = new TopicReplyPage(context, null, params);
                super.pushWithoutAnimation(page);
                break;
            }
            case 2:
                // data goes to openUser unchanged, whereas RecentPlayersPage first builds a
                // UserInfo2 from it.
                PageUtils.openUser(this, data);
                break;
            default:
                break;
        }
    }
}
