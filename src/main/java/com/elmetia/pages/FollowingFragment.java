/*
 * Shows a paged list of the users one user follows, fetched through UserApi.listFollowing, and can
 * start from a response passed in through extras instead of a network call. Construction picks the
 * user, configurePage sets ids and texts by own-profile state and subscribes to event 2035, and
 * onViewCreated installs an empty adapter then calls loadData. loadData either replays the stored
 * response once or sends a request; onResult fills the base list through createListItem, except
 * that an empty first page on one's own profile pushes RecommendFollowPage instead. Notifications
 * 2028 and 2029 refresh a single row, and 2035 loads again.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.FollowingAdapter;
import com.elmetia.cache.Request;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.RecommendFollowPage;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowingFragment extends BaseListPage implements ItemActionListener {

    public PullRefreshView pullRefreshView;
    public UserInfo2 mode;
    public boolean isMyProfile;
    /**
     * Result taken from the "net_response" extra; loadData consumes it once and clears it.
     * onResult casts it to Paginator, so anything stored there has to be one.
     */
    Object netResponse;

    public FollowingFragment(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        this.mode = (UserInfo2) extras.get("mode");
        this.isMyProfile = intent.getBooleanExtra("is_myprofile", false);
        this.netResponse = extras.get("net_response");
        // There is no page-params fallback here: with no user in extras and not the own profile,
        // mode stays null.
        if (this.mode == null && this.isMyProfile) {
            this.mode = LoginManager.getLoginUser();
        }
        super.setNavigator(ActivityStarter.getMainNavigator());
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_following_layout;
        config.animationStyle = 1;
        if (isMyProfile) {
            config.pageId = "my_following";
        } else {
            config.pageId = "user_following";
        }
        config.listIds = new int[] {
                R.id.kryptanium_following_listview
            };
        if (isMyProfile) {
            config.scrollIds = new int[] {
                    R.string.kt_no_more_following,
                    R.string.kt_not_following_anyone
                };
        } else {
            config.scrollIds = new int[] {
                    R.string.kt_no_more_following,
                    R.string.kt_no_following
                };
        }

        // Subscribes this page to event 2035 through the config; onNotification answers it with
        // loadData.
        config.eventIds = new int[] {
            2035
        };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById(R.id.kryptanium_following_listview);
        pullRefreshView = (PullRefreshView) view.findViewById(R.id.kryptanium_pull_refresh_viewgroup);
        super.bindPullRefresh(listView);
        PostListAdapter adapter = new PostListAdapter(this.context, listView, null);
        listView.setAdapter(adapter);
        loadData();
    }

    @Override
    public void loadData() {
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        // The stored response is cleared before onResult runs, so the next refresh or page goes to
        // the network instead of replaying it. It is delivered as a success with null request and
        // tag, and no loading indicator is shown for it.
        if (netResponse != null) {
            Object res = netResponse;
            netResponse = null;
            onResult(null, true, res, null);
        } else {
            super.showLoading();
            int requestId = UserApi.listFollowing(mode.userId, offset, limit, this);
            super.addRequestTag(requestId);
        }
    }

    @Override
    public void onResult(Request request, boolean success, Object result, Object tag) {
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        if (!super.isDestroyed()) {
            super.hideLoading();
            super.getPullRefreshView().finishRefresh();
            Paginator data = null;
            if (success) {
                data = (Paginator) result;
                ArrayList<JsonParsable> items = data.getItems();
                // Only a non-null empty list at offset 0 on one's own profile redirects; for
                // example an empty page at offset 20, or an empty first page for another user,
                // goes through setItems as usual.
                if (items != null && items.isEmpty() && offset == 0 && isMyProfile) {
                    // not following anyone yet: show the follow recommendations instead
                    Intent intent = new Intent();
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    // RecommendFollowPage receives the own-profile flag, the current user as
                    // "mode" and backController set to 1.
                    intent.putExtra("is_myprofile", isMyProfile);
                    extras.put("mode", mode);
                    intent.putExtra("backController", 1);
                    RecommendFollowPage page = new RecommendFollowPage(context, intent, extras);
                    // Pushed on the default navigator directly rather than through openPage,
                    // followed by animateIn.
                    super.getDefaultNavigator().pushPage(context, page, null, null);
                    super.animateIn(context);
                    // setLoadResult is skipped on this path as well.
                    return; // the recommendation page takes over, the list is not updated

                } else {
                    super.setItems(items, offset);
                    super.show();
                }
            } else {
                PageUtils.showKTError(tag);
                data = null;
                super.hide();
            }
            // data is null on failure, and the error flag is the inverse of success.
            super.setLoadResult(data, !success, limit);
        }
    }

    @Override
    public AbstractItem createListItem(JsonParsable e) {
        // Rows are FollowingAdapter instances with the last argument true, unlike
        // FollowersFragment, which passes false.
        return new FollowingAdapter((UserInfo2) e, this, isMyProfile, true);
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
                UserInfo2 userInfo2 = (UserInfo2) data;
                if (userInfo2 != null) {
                    PageUtils.toggleFollow(userInfo2, this);
                }
                break;
            case 4002:
                UserInfo2 userInfo = (UserInfo2) data;
                // The user goes as "mode" in extras with an empty intent, so UserProfileFragment
                // uses the object directly.
                if (userInfo != null && userInfo instanceof UserInfo2) {
                    Context context = SdkCore.getCurrentContext();
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("mode", userInfo);
                    Intent userIntent = new Intent();
                    super.openPage(context, new UserProfileFragment(context, userIntent, hashMap));
                }
                break;
        }
    }

    @Override
    public void loadMessages(Context context) {
        super.loadMessages(context);
        // Registers 2028 and 2029 in addition to the base observers; 2035 comes through
        // config.eventIds instead.
        NotificationCenter.addObserver(this, 2028);
        NotificationCenter.addObserver(this, 2029);
    }

    @Override
    public void onNotification(Notification notification) {
        // The base page sees every notification before the cases below.
        super.onNotification(notification);
        switch (notification.notificationId) {
            case 2028:
            case 2029:
                // when following or unfollowing someone, update the follow button
                PostListAdapter adapter = PostListAdapter.fromView(listView);
                if (notification.firstObject instanceof UserInfo2) {
                    UserInfo2 info = (UserInfo2) notification.firstObject;
                    // A user not among the loaded rows is skipped; otherwise the row's model is
                    // swapped for the notified object and only that row is redrawn.
                    FollowingAdapter item = (FollowingAdapter) adapter.findById(info.userId);
                    if (item != null) {
                        item.model = info;
                        item.refreshFromAdapter(listView);
                    }
                }
                break;

            case 2035:
                // Reruns loadData with the current offset; once the prefetched response has been
                // used, this sends a network request.
                loadData();
                break;
        }
    }
}
