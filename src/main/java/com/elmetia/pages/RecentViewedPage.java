/*
 * Tab container for recently viewed topics and players. The constructor lists two tabs with ids 0
 * and 1. createPage turns a tab's id into a RecentTopicsPage or a RecentPlayersPage when the
 * TabPage base asks for it. The first tab is selected once the view exists.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.TabAdapter;
import com.elmetia.i.page.TabPage;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最近浏览：主题和玩家两个标签页
 */
public class RecentViewedPage extends TabPage {
    public RecentViewedPage(Context context, Intent startParams,
            HashMap<String, Object> pageParams) {
        super(context, startParams, pageParams);

        // The first constructor argument is the tab id that createPage switches on, so the two
        // must stay in step.
        TabAdapter.TabItem topicViewed = new TabAdapter.TabItem(0, context.getString(R.string.kt_topics), 0);
        this.tabItems = new ArrayList<TabAdapter.TabItem>(2);
        this.tabItems.add(topicViewed);

        TabAdapter.TabItem userViewed = new TabAdapter.TabItem(1, context.getString(R.string.kt_players), 0);
        this.tabItems.add(userViewed);
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // Selecting position 0 opens the page on the topics tab.
        this.tabView.setSelection(0);
        super.show();
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);

        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = context.getString(R.string.kt_recent_viewed);
    }

    @Override
    public BasePage createPage(TabAdapter.TabItem tab) {
        BaseListPage bp = null;
        // Each call builds a new page with null intent and params, and both list pages ignore
        // those.
        switch (tab.id) {
            case 0: {
                bp = new RecentTopicsPage(context, null, null);
            }
                break;
            case 1: {
                bp = new RecentPlayersPage(context, null, null);
            }
                break;
            // An unknown tab id returns null.
            default:
                break;
        }
        return bp;
    }

}
