/*
 * Binds one ranked user to a row in an influencer list. The constructor stores the user, rank and
 * badge flag and prepares a thumbnail-cache loader with a default head placeholder. createTag
 * caches the row's child views in a holder, and onBound fills them from the user, highlighting the
 * logged-in user's own row. A click reports code 0 with the user through one throttled listener,
 * which is created lazily and reused on every bind.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;

public class InfluencerItem extends AbstractItem
{
    /**
     * Decides whether the influence-points icon is visible.
     */
    public boolean                    showBadge;
    /**
     * Printed unchanged as the row's rank text.
     */
    public int                        rank;
    /**
     * Filled by getClickListener on first use and then shared across binds.
     */
    public View.OnClickListener clickListener;

    public InfluencerItem(ItemActionListener listener, UserInfo2 user, int pos, boolean showBadge)
    {
        layoutRes = R.layout.kryptanium_influencers_item_layout;
        this.rank = pos;
        this.showBadge = showBadge;
        super.setListener(listener);
        this.model = user;
        ImageCacheManager.getInstance();
        // This loader lives in the inherited lifecycle field, and PageUtils.loadAvatar reuses it
        // on every bind.
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        lifecycle.setPlaceholder(R.drawable.kryptanium_default_icon_head);
    }

    @Override
    public Object createTag(View view)
    {
        InfluencerHolder holder = new InfluencerHolder();

        holder.root = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) view.findViewById(R.id.kt_item_title);
        holder.tag = (TextView) view.findViewById(R.id.kt_item_tag);
        holder.rankText = (TextView) view.findViewById(R.id.kt_user_influence_rank);
        holder.pointsText = (TextView) view.findViewById(R.id.kt_user_influence_point);
        holder.pointsIcon = (ImageView) view.findViewById(R.id.kt_user_influence_point_icon);
        holder.followersText = (TextView) view.findViewById(R.id.kt_user_followers);

        return holder;
    }

    @Override
    public void onBound(Object tagObj, final boolean isScrolling)
    {
        final InfluencerHolder holder = (InfluencerHolder) tagObj;
        UserInfo2 influencer = (UserInfo2) model;

        if (influencer != null)
        {
            holder.title.setText(influencer.nickname);
            String avatarUrl = (influencer).avatarUrl;
            PageUtils.loadAvatar(avatarUrl, lifecycle, holder.avatar, isScrolling);
            holder.rankText.setText(String.valueOf(rank));
            // For negative values the minus sign is added by hand and only the absolute value is
            // passed to formatWithSeparator, with a comma every three digits.
            if (influencer.influence.value < 0)
            {
                holder.pointsText.setText("-" + AppUtils.formatWithSeparator(Math.abs(influencer.influence.value), ',', 3));
            }
            else {
                holder.pointsText.setText(AppUtils.formatWithSeparator(influencer.influence.value, ',', 3));
            }
            holder.pointsIcon.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            // The text is the localized followers word, a space, then the count formatted by
            // Tools.formatCount.
            holder.followersText.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_followers)
                    + " "
                    + Tools.formatCount(influencer.followersCount));
            ContentBinder.bindUserTags(SdkCore.getCurrentContext(), holder.root, (UserInfo2) model, false,
                    R.color.kt_theme_primary_textcolor);
            // The normal background is set first on every bind, because a recycled row may still
            // carry the highlight from an earlier user.
            holder.root.setBackgroundColor(SdkCore.getCurrentContext().getResources().getColor(
                    R.color.kt_theme_listitem_background));
            // The login check runs first, so getLoginUser is read only when someone is logged in.
            // The influencer's userId must be non-null for equals to be called on it.
            if (LoginManager.isLoggedIn() && influencer.userId.equals(LoginManager.getLoginUser().userId))
            {
                holder.root.setBackgroundColor(SdkCore.getCurrentContext().getResources()
                        .getColor(R.color.kt_theme_highlighted_item_background));
            }
            holder.root.setOnClickListener(getClickListener());
        }
    }

    static class InfluencerHolder
    {
        View        root;
        ImageView   avatar;
        TextView    title;
        TextView    tag;
        TextView    rankText;
        TextView    pointsText;
        ImageView   pointsIcon;
        TextView    followersText;
    }

    /**
     * Creates the listener on the first call and returns that same instance on later calls.
     */
    public View.OnClickListener getClickListener()
    {
        if (null == clickListener)
        {
            clickListener = new ThrottledClickListener()
            {

                @Override
                public void onThrottledClick(View v)
                {
                    notifyListener(0, model);
                }
            };
        }
        return clickListener;
    }
}
