/*
 * Lists the users returned by UserApi.listLikers for one user, passing along a static keyword. For
 * one's own profile it saves the paginator time of each successful result in preferences under a
 * key built from the user id, and createListItem reads that value back to give every LikerAdapter
 * row. Construction picks the user the same way FollowersFragment does and resets the keyword;
 * onViewCreated installs an empty adapter and starts the first load. Row action 1 opens the
 * liker's profile, and action 2 opens the topic or reply named by the row's reference.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.LikerAdapter;
import com.elmetia.cache.Request;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.util.Persistence;

import java.util.HashMap;

public class LikesFragment extends BaseListPage implements ItemActionListener {
    /**
     * User whose list is requested; loadData reads its userId.
     */
    public UserInfo2 mode;
    public boolean isMyProfile;
    /**
     * Static, so every instance shares one value, and each constructor resets it to empty.
     */
    public static String keyword;

    public LikesFragment(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        mode = (UserInfo2) extras.get("mode");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);
        if (mode == null) {
            if (isMyProfile) {
                mode = LoginManager.getLoginUser();
            } else {
                // Other user's page without a user object: needs a non-empty "page-params" list,
                // whose first entry becomes the user id.
                String userId = intent.getStringArrayListExtra("page-params").get(0);
                UserInfo2 userInfo2 = new UserInfo2();
                userInfo2.userId = userId;
                mode = userInfo2;
            }
        }
        keyword = "";
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_liker_layout;
        config.animationStyle = 1;
        config.pageId = isMyProfile ? "my_received_likes" : "user_receied_likes";
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_likes);
        config.listIds = new int[] {
            R.id.kryptanium_topic_listview
        };
        config.scrollIds = new int[] {
            R.string.kt_no_more_like,
            R.string.kt_no_like_yet
        };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The id has to match the one in config.listIds.
        listView = (ListView) view.findViewById(R.id.kryptanium_topic_listview);
        super.bindPullRefresh(listView);
        PostListAdapter adapter = new PostListAdapter(this.context, listView, null);
        listView.setAdapter(adapter);
        loadData();
        // loadData in this class never shows the indicator, so it is shown here, after the first
        // request has been sent.
        super.showLoading();
    }

    @Override
    public void initialize(Context context) {
        if (isMyProfile) {
            // clear the likes notification flag
            NotificationManager.setFlag(16, false);
        }
        mode = null;
        super.initialize(context);
    }

    @Override
    public void loadData() {
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        // keyword is sent along with the offset and page size from the base list.
        int requestId = UserApi.listLikers(mode.userId, keyword, offset, limit, this);
        super.addRequestTag(requestId);
    }

    @Override
    public void onResult(Request request, boolean success, Object result, Object tag) {
        // The destroyed check comes before anything else, so a late result touches no view.
        if (super.isDestroyed()) {
            return;
        }
        int offset = super.getRefreshOffsetTop();
        int limit = super.getPageSize();
        super.hideLoading();
        super.getPullRefreshView().finishRefresh();
        Paginator data = null;
        if (success) {
            data = (Paginator) result;
            super.setItems(data.getItems(), offset);
            // Own profile only: the paginator time is stored under "kt_query_user_likes" plus the
            // user id, e.g. "kt_query_user_likes42" for user 42, and committed through
            // Persistence.commitAsync.
            if (isMyProfile) {
                SharedPreferences.Editor editor = Persistence.getEditor(context);
                editor.putLong("kt_query_user_likes" + mode.userId, data.time);
                Persistence.commitAsync(editor);
            }

            super.show();
        } else {
            PageUtils.showKTError(tag);
            data = null;
            super.hide();
        }
        // data is null on failure, with the error flag set.
        super.setLoadResult(data, !success, limit);
    }

    @Override
    public AbstractItem createListItem(JsonParsable e) {
        // Other profiles always pass 0; on the own profile the stored time is read with 0 as the
        // default when nothing has been saved yet.
        long time = 0;
        if (isMyProfile) {
            // The key uses the logged-in user's id, which matches the saved key when mode is the
            // logged-in user.
            time = Persistence.getPreferences(context).getLong("kt_query_user_likes" + LoginManager.getLoginUser().userId, 0L);
        }

        return new LikerAdapter((UserInfo2) e, this, time, isMyProfile);
    }

    @Override
    public void scheduleNext() {
        super.scheduleNext();
        super.reload();
    }

    @Override
    public void onItemAction(AbstractItem adapter, int actionType, Object data) {
        switch (actionType) {
            case 1:
                // Action 1 passes the row data on to PageUtils.openUser.
                PageUtils.openUser(this, data);
                break;

            case 2:
                UserInfo2 user = (UserInfo2) data;
                // Needs a reference with a non-empty type; types other than "topic" and "reply" do
                // nothing.
                if (user != null && user.reference != null && !TextUtils.isEmpty(user.reference.type)) {
                    if (user.reference.type.equals("topic")) {

                        PageUtils.openTopicDetail(context, this, user.reference.refId);
                    } else if (user.reference.type.equals("reply")) {
                        // A reply opens only when its target exists and isn't deleted;
                        // SubReplyPage gets that target as "mode" and a null intent.
                        if (user.reference.target != null && !user.reference.target.isDeleted()) {
                            HashMap<String, Object> extras = new HashMap<String, Object>(1);
                            extras.put("mode", user.reference.target);
                            SubReplyPage subReplyPageList = new SubReplyPage(context, null, extras);
                            super.openPage(context, subReplyPageList);
                        }
                    }
                }
                break;
        }
    }
}
