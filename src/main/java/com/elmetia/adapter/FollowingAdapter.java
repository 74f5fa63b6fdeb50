/*
 * Builds one row of a user list showing nickname, username, avatar and a follow button. Each bind
 * restyles that button from info.following, and hides it when the row's user is the logged-in
 * user. Taps report through notifyListener: 4001 from the follow button and 4002 from the row. The
 * row listener is created once per item and reused across binds.
 */
package com.elmetia.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.image.ImageLoader;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;

public class FollowingAdapter extends AbstractItem {
    public boolean showFollowButton;
    public boolean selectable;

    public FollowingAdapter(UserInfo2 info, ItemActionListener listener, boolean showFollowButton,boolean selectable) {
        this.layoutRes = R.layout.kryptanium_adapter_item_following;
        this.showFollowButton = showFollowButton;
        this.selectable = selectable;
        this.setListener(listener);
        this.model = info;
        ImageCacheManager.getInstance();
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        // Used for the avatar image until the avatar URL has loaded.
        lifecycle.setPlaceholder(R.drawable.kryptanium_default_icon_head);
    }


    @Override
    public Object createTag(View view) {
        FollowingHolder holder = new FollowingHolder();
        holder.rootView = view;
        holder.avatarImage = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.nicknameText = (TextView) view.findViewById(R.id.kt_item_following_nickname);
        holder.usernameText = (TextView) view.findViewById(R.id.kt_item_following_username);
        holder.followButton = (TextView) view.findViewById(R.id.kt_item_following);
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean resume) {
        final FollowingHolder holder = (FollowingHolder) tag;
        UserInfo2 info = (UserInfo2) this.model;
        // With a null model, the texts and button keep whatever an earlier bind gave them, but the
        // click listeners below are still attached.
        if (info != null) {
            holder.nicknameText.setText(info.nickname);
            holder.usernameText.setText(info.username);
            PageUtils.loadAvatar(info.avatarUrl, lifecycle, holder.avatarImage, resume);
            // Compares user ids with equals, so a viewer never sees a follow button on their own
            // row.
            if(LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(((UserInfo2) this.model).userId)){
                holder.followButton.setVisibility(View.GONE);
            }
            else{
                holder.followButton.setVisibility(View.VISIBLE);
                // Each state sets background, text colour, label and padding. This stops a view
                // that was bound to the other state from keeping its look. Not following gives a
                // green background, white text, the follow label and 8/5 dp padding. Following
                // gives a fully transparent background (alpha 00), theme-coloured text, the
                // following label and only 3 dp of right padding.
                if (!info.following) {
                    holder.followButton.setBackgroundResource(R.drawable.kryptanium_colorbg_green);
                } else {
                    holder.followButton.setBackgroundColor(Color.parseColor("#00000000"));
                }
                holder.followButton.setTextColor(info.following ? SdkCore.getCurrentContext().getResources().getColor(
                        R.color.kt_theme_color) :SdkCore.getCurrentContext().getResources().getColor(
                        R.color.kryptanium_text_white));
                holder.followButton.setText(info.following ? R.string.kt_following : R.string.kt_follow);
                if (!info.following) {
                    holder.followButton.setPadding(ViewUtils.dpToPx(SdkCore.getCurrentContext(), 8), ViewUtils.dpToPx(SdkCore.getCurrentContext(), 5),
                            ViewUtils.dpToPx(SdkCore.getCurrentContext(), 8), ViewUtils.dpToPx(SdkCore.getCurrentContext(), 5));
                }
                else {
                    holder.followButton.setPadding(0, 0, ViewUtils.dpToPx(SdkCore.getCurrentContext(), 3), 0);
                }
            }

        }
        //init listener
        holder.rootView.findViewById(R.id.kryptanium_topic_listview_item).setOnClickListener(getTopicClickListener());
        // 4001: follow button clicked
        holder.followButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(4001, model);
            }
        });
    }

    public View.OnClickListener topicClickListener;

    /**
     * Built lazily on the first call and cached in the public field, so later binds get the same
     * listener object.
     */
    public View.OnClickListener getTopicClickListener() {
        if (topicClickListener == null) {
            // 4002: item clicked
            topicClickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyListener(4002, model);
                }
            };
        }
        return topicClickListener;
    }

    /**
     * Filled once by createTag and passed back to onBound as its tag.
     */
    static class FollowingHolder {

        View rootView;
        ImageView avatarImage;
        TextView nicknameText;
        TextView usernameText;
        TextView followButton;
    }
}
