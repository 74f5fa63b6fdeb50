/*
 * Shows one user's profile: a header with a follow button and two count rows, placed above the
 * user's topic list, which the TopicListPage base loads through createRequest. The user comes from
 * the "mode" extra or, failing that, from the first page parameter as a bare id; loadProfile then
 * fetches the full profile, and onResult replaces mode with it, records it among recently viewed
 * users and binds the header, counts and follow label. onResult passes every result to the base
 * list first and tells the profile apart by its stored request id. Clicks, row actions, the
 * title-bar menu and the quick action open related pages, toggle following, report the user or
 * start a chat, and notifications 2028, 2029 and 4002 rebind or reload the header.
 */
package com.elmetia.pages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromotionManager;
import com.elmetia.avatar.profile.UserProfileAdapter;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.controller.ChatController;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.ProfileItem;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.UserRecord;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.topic.create.MineFollowPage;
import com.elmetia.topic.create.TopicListPage;
import com.elmetia.topic.create.UserTopicListController;
import com.elmetia.user.api.UserApi;
import com.elmetia.util.DeviceUtils;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(3)
public class UserProfileFragment extends TopicListPage implements MenuDialog.OnItemSelectedListener {
    /**
     * Starts as whatever was passed in, possibly holding only an id, and is replaced by the
     * fetched profile on each matching successful result.
     */
    public UserInfo2 mode;
    public View headerView;
    public TextView followButton;
    /**
     * Id of the newest profile request; each loadProfile overwrites it, so topic-list results and
     * answers to older profile requests fail the match in onResult.
     */
    int requestId;

    public UserProfileFragment(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);

        // Both extras and intent may be null; if neither yields a user, mode stays null.
        if (extras != null) {
            mode = (UserInfo2) extras.get("mode");
        }

        if (intent != null && mode == null) {
            ArrayList<String> params = intent.getStringArrayListExtra("page-params");
            if (params != null) {
                String userId = params.get(0);
                UserInfo2 userInfo2 = new UserInfo2();
                userInfo2.userId = userId;
                this.mode = userInfo2;
            }
        }
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.pageId = "user_profile";
        // Chat icon only when chat is enabled, the profile isn't the current user's and
        // FeatureFlags.ready is set; otherwise the value is 0.
        config.quickActionIcon = (!KTChat.isDisabled() && !mode.isCurrentUser() && FeatureFlags.ready ? R.drawable.kryptanium_chat_button_bg : 0);
        // Views with these ids are routed to onViewClick.
        config.clickIds = new int[] {
                R.id.kt_follow, R.id.kt_influence_points_container, R.id.kt_titlebar_action
            };
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;

        if (mode != null) {
            // The more button only exists when a user is set; its id is also in clickIds, so taps
            // reach onViewClick.
            config.titleBarConfig.addButton(R.drawable.kryptanium_more, super.getClickListener(), R.id.kt_titlebar_action, false);
        }

        // The base page's event ids and list ids are kept, and 2029, 2028, 4002 and kt_numbers are
        // appended to them.
        config.eventIds = AppUtils.concatArrays(super.getPageConfig().eventIds, new int[] {
                2029,
                2028,
                4002
            });
        config.listIds = AppUtils.concatArrays(super.getPageConfig().listIds, new int[] {
                R.id.kt_numbers
            });
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Inflated with the page view as parent for layout parameters but not attached; it is
        // added to the topic list as a header below.
        headerView = (((Activity) context).getLayoutInflater()).inflate(R.layout.kt_userprofile_header, (ViewGroup) view, false);
        followButton = (TextView) headerView.findViewById(R.id.kt_follow);
        // Two fixed rows of types 3 and 6; onResult looks rows up by the ids "3" and "6", and
        // onItemAction switches on the same numbers.
        ArrayList<AbstractItem> items = new ArrayList<AbstractItem>(2);
        ProfileItem numbersModel = new ProfileItem();
        numbersModel.type = 3;
        numbersModel.iconRes = R.drawable.kryptanium_icon_reply_large;
        numbersModel.titleRes = R.string.kt_profile_reply;
        items.add(new UserProfileAdapter(this, numbersModel));

        ProfileItem favorModel = new ProfileItem();
        favorModel.type = 6;
        favorModel.iconRes = R.drawable.kryptanium_icon_favorite_large_selected;
        favorModel.titleRes = R.string.kt_favorite;
        items.add(new UserProfileAdapter(this, favorModel));
        ListView list = (ListView) headerView.findViewById(R.id.kt_list);
        list.setAdapter(new PostListAdapter(context, list, items));

        // The header goes on top of the topic list; initialize removes it from the list again.
        PageUtils.addListHeader(listView, headerView);
        super.bindClickListeners(view);
        loadProfile();
    }

    public void loadProfile() {
        // No request options; the page itself is the listener, so the answer arrives in onResult.
        requestId = UserApi.getUserProfile((RequestOptions) null, mode.userId, (RequestListener) this);

        super.addRequestTag(requestId);
    }

    @Override
    public void onResult(Request request, boolean success, Object result, Object tag) {
        // The base list handles every result first, topic pages included.
        super.onResult(request, success, result, tag);
        if (requestId == request.tag && success) {
            this.mode = (UserInfo2) result;
            // save this viewed user
            AppUtils.addToRecentList(new UserRecord(mode), AppSettings.recentViewedUsers, 50);
            // The header is bound here with 16777215, while onNotification passes 64.
            PageUtils.bindUserProfile(context, mode, headerView, false, 16777215, this);

            PostListAdapter adapter = PostListAdapter.fromView((ListView) headerView.findViewById(R.id.kt_list));
            if (adapter != null) {
                // Each count row receives event 2 with its count, then the adapter is told to
                // redraw.
                AbstractItem reply = adapter.findById(String.valueOf(3));
                reply.onEvent(2, mode.replyCount, null);

                AbstractItem favor = adapter.findById(String.valueOf(6));
                favor.onEvent(2, mode.favoriteCount, null);

                adapter.notifyDataSetChanged();
            }

            // The button label follows the fetched isFollowing value.
            followButton.setText((mode.isFollowing) ? R.string.kt_following : R.string.kt_follow);
        }
    }

    @Override
    public int createRequest(int dataOffset, int index, int range, RequestOptions options, RequestListenerAdapter callback) {
        // Returns -1 instead of a request id when no user is set; otherwise the topics for the
        // user come through TopicApi with 0L as the last argument.
        return mode != null ? TopicApi.listUserTopics(mode.userId, index, range, 0L, callback) : -1;
    }

    @Override
    public void scheduleNext() {
        // The profile is fetched again before the base page's own next step, so header and list
        // both refresh.
        loadProfile();
        super.scheduleNext();
    }

    @Override
    public void onItemAction(AbstractItem adapter, int actionType, Object data) {
        super.onItemAction(adapter, actionType, data);
        switch (actionType) {
            case 0:
                Intent intent;
                // The tapped row's model id is parsed as a number and picks the page to open.
                switch (Integer.parseInt(adapter.getModelId())) {
                    case 3:
                        HashMap<String, Object> extras = new HashMap<String, Object>();
                        extras.put("mode", mode);
                        intent = new Intent();
                        // Type 2 is passed to UserTopicListController together with the user.
                        intent.putExtra("type", 2);
                        UserTopicListController replyList = new UserTopicListController(context, intent, extras);
                        super.openPage(context, replyList);
                        break;

                    case 4:
                        intent = new Intent();
                        extras = new HashMap<String, Object>();
                        extras.put("mode", mode);
                        // No "is_myprofile" extra is set, so LikesFragment treats this as another
                        // user's page and uses the passed user.
                        LikesFragment page = new LikesFragment(SdkCore.getCurrentContext(), intent, extras);
                        super.openPage(SdkCore.getCurrentContext(), page);
                        break;

                    case 6:
                        intent = new Intent();
                        // FavoritedTopicsPage gets only the user id, not the user object.
                        FavoritedTopicsPage page1 = new FavoritedTopicsPage(SdkCore.getCurrentContext(), intent, mode.userId);
                        super.openPage(SdkCore.getCurrentContext(), page1);
                        break;

                    case 21:
                        intent = new Intent();
                        extras = new HashMap<String, Object>();
                        intent.putExtra("is_myprofile", false);
                        // MineFollowPage gets "is_fromfollowing" set to true alongside the user.
                        intent.putExtra("is_fromfollowing", true);
                        extras.put("mode", mode);

                        MineFollowPage page2 = new MineFollowPage(SdkCore.getCurrentContext(), intent, extras);
                        super.openPage(SdkCore.getCurrentContext(), page2);
                        break;

                    case 22:
                        intent = new Intent();
                        extras = new HashMap<String, Object>();
                        intent.putExtra("is_myprofile", false);
                        extras.put("mode", mode);
                        // The user object is passed, so FollowersFragment never reads page-params.
                        FollowersFragment follower = new FollowersFragment(SdkCore.getCurrentContext(), intent, extras);
                        super.openPage(SdkCore.getCurrentContext(), follower);
                        break;
                }
                break;
        }
    }

    @Override
    public void onNotification(Notification nf) {
        super.onNotification(nf);
        if (nf.notificationId == 2028 || nf.notificationId == 2029) {
            // 2028 and 2029 rebind the header from the current mode without fetching it again.
            PageUtils.bindUserProfile(context, mode, headerView, false, 64, this);
        } else if (nf.notificationId == 4002) {
            // 4002 fetches the profile again and, when it is the current user's, removes the chat
            // icon.
            loadProfile();
            if (mode.isCurrentUser()) {
                super.getPageConfig().quickActionIcon = 0;
                super.updateQuickAction();
            }
        }
    }

    @Override
    public void onQuickAction() {
        Intent intent = new Intent();
        // The page id and pageFrom 200 travel in the intent handed to requireLoginWithIntent;
        // nothing below runs unless that call returns true.
        intent.putExtra("pageSource", super.getPageConfig().pageId);
        intent.putExtra("pageFrom", 200);
        if (PageUtils.requireLoginWithIntent(this, intent)) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // With messagePermission 1, chat needs mutual following: following someone who doesn't
            // follow back shows the kt_cannot_message_unless toast.
            if (mode.messagePermission == 1 && !(mode.isFollowing && mode.isFollowedBy)) {
                AppUtils.showToastById(R.string.kt_cannot_message_unless);
            } else if (DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
                data.put("target", mode);
                data.put("chatType", 1);
                // ChatController gets the user as "target" and chatType 1, and is pushed without
                // animation.
                super.pushWithoutAnimation(new ChatController(context, intent, data));
            } else {
                AppUtils.showToastById(R.string.kt_network_unavailable);
            }
        }
    }

    @Override
    public void initialize(Context context) {
        // The list is captured before super.initialize, and the header is removed from that same
        // instance afterwards.
        ListView list = listView;
        PromoteManager promote = PromotionManager.getPosition("ad_view_profile_banner");
        if (promote != null) {
            // The banner at "ad_view_profile_banner" is refreshed only when such a position
            // exists.
            promote.refresh();
        }
        super.initialize(context);
        if (list != null) {
            list.removeHeaderView(headerView);
        }
    }

    @Override
    public void onViewClick(View view) {
        // With no user set, every click is ignored.
        if (mode != null) {
            if (R.id.kt_follow == view.getId()) {
                PageUtils.toggleFollow(mode, this);
            } else if (R.id.kt_influence_points_container == view.getId()) {
                HashMap<String, Object> datas = new HashMap<String, Object>();
                datas.put("mode", mode);
                Intent intent = new Intent();
                intent.putExtra("is_myprofile", false);
                AboutInfluencePage aboutInfluence = new AboutInfluencePage(context, intent, datas);
                super.openPage(context, aboutInfluence);
            } else if (R.id.kt_titlebar_action == view.getId()) { // more button
                // The popup is anchored to the tapped button at top-right, the
                // kryptanium_menu_user items are inflated into an ActionMenuBuilder, and the page
                // styles it; a choice arrives in onItemSelected.
                PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
                params.anchorView = view;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.menu = new ActionMenuBuilder(context);
                ((Activity) context).getMenuInflater().inflate(R.menu.kryptanium_menu_user, params.menu);
                params.styleConfig = this;
                showPopupMenu(params);
            }
        }
    }

    @Override
    public void onItemSelected(MenuDialog dialog, MenuItem item) {
        // Only the report item is handled; it passes the current user to ContentBinder.bind.
        if (item.getItemId() == R.id.kt_menu_report) {
            ContentBinder.bind(context, mode, this);
        }
    }

}
