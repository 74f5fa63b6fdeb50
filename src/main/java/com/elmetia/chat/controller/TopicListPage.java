/*
 * Shows one topic list whose source depends on listType: 0 for recently viewed topics kept locally
 * in AppSettings, 1 for the logged-in user's own topics, and 2 for their favorite topics. Type 0
 * fills its adapter straight away in loadData, while types 1 and 2 make a paged request whose
 * result comes back in onResult and is turned into rows by createListItem. Tapping a topic posts
 * event 1029 with a ChatInfo carrying that topic, then navigates back. Tapping a user opens their
 * profile.
 */
package com.elmetia.chat.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elmetia.adapter.SimpleTopicAdapter;
import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.MessageContent;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.context.AppSettings;
import com.elmetia.context.PostListAdapter;
import com.elmetia.topic.item.Displayable;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.cache.Request;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.user.api.UserApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description Page to display different lists..
 */
public class TopicListPage extends BaseListPage implements ItemActionListener {
    public int pageCount;
    public int pageIndex;
    public int listType;

    public TopicListPage(Context context, Intent intent,
                         HashMap<String, Object> data, int listType) {
        super(context, intent, data);
        super.setNavigator(ActivityStarter.getMainNavigator());
        // listType is stored after the superclass constructor runs and chooses the page id, data
        // source and row type.
        this.listType = listType;
    }

    @Override
    public void configurePage(PageConfig pageConfig) {
        super.configurePage(pageConfig);
        pageConfig.layoutResId = R.layout.kt_list;
        pageConfig.animationStyle = 1;
        // Any other list type keeps whatever page id the superclass set.
        switch (listType) {
            case 0:
                pageConfig.pageId = "chat_recent_topics";
                break;
            case 1:
                pageConfig.pageId = "chat_my_topics";
                break;
            case 2:
                pageConfig.pageId = "chat_favorited_topics";
                break;
            default:
                break;
        }
        pageConfig.scrollIds = new int[]{R.string.kt_no_more_topic, R.string.kt_no_topic_yet};
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The list view is looked up after the superclass has set up the view, and it must be set
        // before loadData, which uses it directly for type 0.
        listView = (ListView) view.findViewById(R.id.kt_list);
        super.bindPullRefresh(listView);
        loadData();
    }

    @Override
    public void loadData() {
        if (listType == 0) {

            List<AbstractItem> items = new ArrayList<AbstractItem>(AppSettings.recentViewedTopics.size());
            if (AppSettings.recentViewedTopics.isEmpty()) {
                super.updateFooterState(3);
                PostListAdapter adapter = new PostListAdapter(context, listView, items);
                listView.setAdapter(adapter);
            } else {
                // Topics are added in reverse, so the last entry in recentViewedTopics becomes the
                // first row.
                for (int index = AppSettings.recentViewedTopics.size() - 1; index >= 0; index--) {
                    items.add(new SimpleTopicAdapter(this, AppSettings.recentViewedTopics.get(index)));
                }
                PostListAdapter adapter = new PostListAdapter(context, listView, items);
                listView.setAdapter(adapter);

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {


                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // Topic rows take positions 0 to size minus 1. With 5 topics, a last
                        // visible position of 5 or more switches the footer to state 2, and
                        // anything lower sets state 0.
                        if (listView.getLastVisiblePosition() >= AppSettings.recentViewedTopics.size()) {
                            TopicListPage.this.updateFooterState(2);
                        } else {
                            TopicListPage.this.updateFooterState(0);
                        }
                    }
                });
            }
        } else if (listType == 2||listType ==1) {
            // 网络请求获取话题列表
            pageCount = super.getPageSize();
            pageIndex = super.getRefreshOffsetTop();
            super.showLoading();
            // Own topics (1) and favorite topics (2), with the page size and top refresh offset read
            // just before the request.
            String userId = LoginManager.getLoginUser().userId;
            // Only the own-topics request also sends the last update time. This page is passed as
            // the callback, so both responses arrive in onResult.
            super.addRequestTag(listType == 1 ? TopicApi.listUserTopics(userId, pageIndex, pageCount,
                    super.getLastUpdateTime(), this) : UserApi.listTopicFavorites(userId, pageIndex, pageCount, this));
        }
    }

    @Override
    public AbstractItem createListItem(JsonParsable mode) {
        AbstractItem item = null;
        // List type 1 wraps the model as a TopicInfo and type 2 as a Displayable. Type 0 gets no
        // row here, because its rows are built in loadData.
        if (listType == 1) {
            item = new SimpleTopicAdapter(this, (TopicInfo) mode);
        } else if (listType == 2) {
            item = new SimpleTopicAdapter(this, (Displayable) mode);
        }
        return item;
    }

    @Override
    public void onItemAction(AbstractItem item, int action, Object obj) {
        switch (action) {
            case 1:
                // For types 1 and 2, a null topic or a removed one returns early, with a toast for
                // a removed one. The inner break only leaves this switch, so a live topic, type 0
                // or any other type goes on to post the event.
                switch (listType) {
                    case 1:
                    case 2:
                        TopicInfo topic = (TopicInfo)obj;
                        if (topic != null) {
                            if (!topic.isRemoved()) {
                                break;
                            }
                            AppUtils.showToastById(R.string.kt_content_already_removed);
                        }
                        return;
                    case 0:
                        break;
                }


                ChatInfo info = new ChatInfo();
                info.content = new MessageContent();
                ((MessageContent) info.content).setData(obj);
                // Event 1029 carries the chosen topic as message content, and the page then goes
                // back through the main navigator.
                KTChat.postEvent(1029, 0, 0, info);
                ActivityStarter.getMainNavigator().handleBack(context);
                break;
            case 2:
                UserInfo2 userInfo = (UserInfo2) obj;
                // A profile opens only when the user has a non-empty id.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.userId)) {
                    PageUtils.openUserById(this, userInfo.userId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refresh list data
     */
    @Override
    public void scheduleNext() {
        // Pull-to-refresh is stopped before the list reloads.
        super.stopPull();
        super.reload();
    }

    @Override
    public void onResult(Request req, boolean success, Object result,
                         Object error) {
        super.hideLoading();
        Paginator tmPaginator = null;
        if (success) {
            tmPaginator = (Paginator) result;
            // On success, the result is read as a Paginator and its items are placed at the
            // pageIndex captured when the request was made.
            super.setItems(tmPaginator.getItems(), pageIndex);
            super.show();
        } else {
            PageUtils.showKTError(error);
            super.hide();
        }
        // On failure, the paginator passed is null and the second argument is true. The page size
        // is the one used for the request.
        super.setLoadResult(tmPaginator, !success, pageCount);
    }
}
