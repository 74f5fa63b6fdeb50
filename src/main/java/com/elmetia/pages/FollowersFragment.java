/*
 * Shows a paged list of the users who follow one user: the signed-in user, or one identified by
 * the first page parameter. The constructor settles that user, configurePage picks layout, page id
 * and empty-list texts by whether it is the own profile, and onViewCreated installs an empty
 * adapter and starts the first load. loadData asks UserApi.listFollowers for one page, and
 * onResult hands the items to the base list, which builds rows through createListItem. Row actions
 * toggle a follow or open a profile, and notifications 2028 and 2029 update the matching row in
 * place.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.FollowingAdapter;
import com.elmetia.cache.Request;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;

public class FollowersFragment extends BaseListPage implements ItemActionListener {
    public PullRefreshView pullRefreshView;
    /**
     * User whose followers are listed; loadData reads its userId, so it has to be set before the
     * first load.
     */
    public UserInfo2 mode;
    public boolean isMyProfile;

    public FollowersFragment(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // An explicit user object in extras wins over the intent flag; a user is derived below
        // only when none was given.
        mode = (UserInfo2) extras.get("mode");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
        if (mode == null) {
            if (isMyProfile) {
                mode = LoginManager.getLoginUser();
            } else {
                // Other user's page without a user object: only the id from the first page
                // parameter is known, so a bare UserInfo2 carries it. This path needs a non-empty
                // "page-params" list in the intent.
                String userId = intent.getStringArrayListExtra("page-params").get(0);
                UserInfo2 userInfo2 = new UserInfo2();
                userInfo2.userId = userId;
                mode = userInfo2;
            }
        }
        super.setNavigator(ActivityStarter.getMainNavigator());
        // Clears flag 4096 on NotificationManager as soon as the page is built, before any data
        // arrives.
        NotificationManager.setFlag(4096, false);
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_following_layout;
        config.animationStyle = 1;

        if (isMyProfile) {
            config.pageId = "my_followers";
        } else {
            config.pageId = "user_followers";
        }

        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_followers);
        config.listIds = new int[] {
            R.id.kryptanium_following_listview
        };
        // The first string is shared; only the second differs between the own profile and another
        // user's.
        if (isMyProfile) {
            config.scrollIds = new int[] {
                R.string.kt_no_more_follower,
                R.string.kt_increase_influence
            };
        } else {
            config.scrollIds = new int[] {
                R.string.kt_no_more_follower,
                R.string.kt_no_follower
            };
        }
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The id looked up here must match the one in config.listIds.
        listView = (ListView) view.findViewById(R.id.kryptanium_following_listview);
        pullRefreshView = (PullRefreshView) view.findViewById(R.id.kryptanium_pull_refresh_viewgroup);
        super.bindPullRefresh(listView);

        // The adapter starts with a null item list; rows only arrive through setItems after the
        // first result.
        PostListAdapter adapter = new PostListAdapter(this.context, listView, null);
        listView.setAdapter(adapter);
        loadData();
    }

    @Override
    public void loadData() {
        // Offset and page size come from the base list, so the same method serves the first load
        // and later reloads; the returned request id is registered with the base page.
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        super.showLoading();
        int requestId = UserApi.listFollowers(mode.userId, offset, limit, this);
        super.addRequestTag(requestId);
    }

    @Override
    public void onResult(Request request, boolean success, Object result, Object tag) {
        // Offset is read again at result time and tells setItems where this page's items go.
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        // A destroyed page ignores late results, so no view is touched after teardown.
        if (super.isDestroyed()) {
            return;
        }
        super.hideLoading();
        // The pull-refresh indicator is stopped on both success and failure.
        super.getPullRefreshView().finishRefresh();
        Paginator data = null;
        if (success) {
            data = (Paginator) result;
            super.setItems(data.getItems(), offset);
            super.show();
        } else {
            PageUtils.showKTError(tag);
            super.hide();
        }
        boolean error = !success;
        // On failure data is still null and error is true; setLoadResult always runs last, after
        // the items are placed or the list is hidden.
        super.setLoadResult(data, error, limit);
    }

    @Override
    public AbstractItem createListItem(JsonParsable e) {
        // Every row is a FollowingAdapter; the last argument is false here, while
        // FollowingFragment passes true.
        return new FollowingAdapter((UserInfo2) e, this, isMyProfile, false);
    }

    @Override
    public void scheduleNext() {
        super.scheduleNext();
        super.reload();
    }

    @Override
    public void onItemAction(AbstractItem adapter, int actionType, Object data) {
        switch (actionType) {
            case 4001:
                // This local shadows the field, so the page's own user is left untouched.
                UserInfo2 mode = (UserInfo2) data;
                if (mode != null) {
                    PageUtils.toggleFollow(mode, this);
                }
                break;
            case 4002:
                UserInfo2 userInfo = (UserInfo2) data;
                if (userInfo != null && userInfo instanceof UserInfo2) {
                    Context context = SdkCore.getCurrentContext();
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("mode", userInfo);
                    Intent userIntent = new Intent();
                    // The target user travels as "mode" in extras with an empty intent, so
                    // UserProfileFragment uses the object and never reads page-params.
                    super.openPage(context, new UserProfileFragment(context, userIntent, hashMap));
                }
                break;
        }
    }

    @Override
    public void loadMessages(Context context) {
        super.loadMessages(context);
        // Adds observers for 2028 and 2029 on top of the base registrations; onNotification
        // handles only these two.
        NotificationCenter.addObserver(this, 2028);
        NotificationCenter.addObserver(this, 2029);
    }

    @Override
    public void onNotification(Notification nf) {
        // when following or unfollowing someone, update the follow button
        if (nf.notificationId == 2028 || nf.notificationId == 2029) {
            // The row is found by userId in the list's adapter; a user not on the loaded pages is
            // skipped, otherwise the row's model is replaced by the notified object and only that
            // row is redrawn.
            PostListAdapter adapter = PostListAdapter.fromView(listView);
            if (nf.firstObject instanceof UserInfo2) {
                UserInfo2 info = (UserInfo2) nf.firstObject;
                FollowingAdapter item = (FollowingAdapter) adapter.findById(info.userId);
                if (item != null) {
                    item.model = info;
                    item.refreshFromAdapter(listView);
                }
            }
        }
    }
}
