/*
 * Builds a tabbed topic picker with three tabs: recently viewed topics, the user's own topics, and
 * favorite topics. Each tab's content is a TopicListPage whose list type equals the tab's id. The
 * tabs are set up in the constructor, createPage builds a page for each tab by its id, and
 * onViewCreated opens the first tab before showing the page. The title bar has a back button and a
 * prompt to select a topic.
 */
package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.i.page.TabAdapter;
import com.elmetia.i.page.TabPage;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatTopicTabs extends TabPage {

    public ChatTopicTabs(Context context, Intent intent,
                         HashMap<String, Object> data) {
        super(context, intent, data);

        TabAdapter.TabItem item1 = new TabAdapter.TabItem(0, context.getResources().getString(R.string.kt_recent_viewed),0);
        // Tab ids 0, 1 and 2 are passed on as the TopicListPage list type, so their order must
        // match the cases in createPage and in TopicListPage.
        tabItems = new ArrayList<TabAdapter.TabItem>(3);
        tabItems.add(item1);
        TabAdapter.TabItem topicItem = new TabAdapter.TabItem(1, context.getResources().getString(R.string.kt_my_topics),0);
        tabItems.add(topicItem);
        TabAdapter.TabItem favoriteItem = new TabAdapter.TabItem(2, context.getResources().getString(R.string.kt_favorite),0);
        tabItems.add(favoriteItem);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The first tab, recently viewed topics, is selected before the page is shown.
        tabView.setSelection(0);
        super.show();
    }

    @Override
    public void configurePage(PageConfig pageConfig) {
        super.configurePage(pageConfig);
        pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        pageConfig.titleBarConfig.showBack = true;
        pageConfig.titleBarConfig.title = context.getResources().getString(R.string.kt_selecet_a_topic);
    }

    @Override
    public BasePage createPage(TabAdapter.TabItem tabItem) {
        BasePage page = null;
        // Any id other than 0, 1 or 2 leaves the page null.
        switch (tabItem.id) {
            case 0:
                page =  new TopicListPage(context, null,null, tabItem.id);
                break;
            case 1:
                page =  new TopicListPage(context, null,null, tabItem.id);
                break;
            case 2:
                page =  new TopicListPage(context, null,null, tabItem.id);
                break;
            default:
                break;
        }
        return page;
    }
}
