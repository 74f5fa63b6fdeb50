/*
 * Lists recently viewed players from AppSettings.recentViewedUsers. It builds one UserItemAdapter
 * per record and gives them to a PostListAdapter on the page's ListView. Items report taps back
 * through onItemAction, where action 1 opens that player's profile.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.UserItemAdapter;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.UserRecord;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近浏览的玩家
 */
public class RecentPlayersPage extends BaseListPage implements ItemActionListener {

    public RecentPlayersPage(Context context, Intent startParams,
            HashMap<String, Object> pageParams) {
        super(context, startParams, pageParams);
        // Pages opened from this list use the navigator returned by
        // ActivityStarter.getMainNavigator.
        super.setNavigator(ActivityStarter.getMainNavigator());
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kt_list;
        config.pageId = "recent_viewed_users";
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // listView must be set before loadData, which attaches the adapter to it.
        listView = (ListView) contentView.findViewById(R.id.kt_list);
        loadData();
        super.show();
    }

    @Override
    public void loadData() {
        // With no records no adapter is set, so the list shows nothing.
        if (!AppSettings.recentViewedUsers.isEmpty()) {
            List<AbstractItem> items = new ArrayList<AbstractItem>(
                    AppSettings.recentViewedUsers.size());
            // Walks the list backwards so the last entry appears first: records [a, b, c] are
            // shown as c, b, a.
            for (int i = AppSettings.recentViewedUsers.size() - 1; i >= 0; --i) {
                // The page passes itself as the listener, so item taps come back to onItemAction.
                AbstractItem item = new UserItemAdapter(this, AppSettings.recentViewedUsers.get(i));
                items.add(item);
            }
            PostListAdapter adapter = new PostListAdapter(context, listView, items);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int actionId, Object data) {
        switch (actionId) {
            case 1:
                // Only userId is copied from the UserRecord, so openUser receives a UserInfo2 with
                // no other fields filled; other action ids are ignored.
                UserInfo2 user = new UserInfo2();
                user.userId = ((UserRecord) data).userId;
                PageUtils.openUser(this, user);
                break;
            default:
                break;
        }
    }
}
