/*
 * Binds one of the top-ranked users to a card with a banner across its top and a circular avatar
 * overlapping it. The constructor maps ranks 1 to 3 to a color and icon and prepares two loaders:
 * a thumbnail-cache one with a placeholder for the avatar, and a normal-cache one for the banner.
 * createTag sizes the banner, avatar and container padding from the screen width and orientation.
 * onBound fills the name, rank icon, points, followers and banner. A static default banner bitmap
 * is shared by all instances and built when first needed. Clicks report code 0 with the user
 * through one lazily created listener.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.KTCircleImageView;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.TouchListener;

public class TopInfluencerItem extends AbstractItem
{
    /**
     * Static, so it is shared by all instances. It is built from a drawable at the first holder's
     * banner size that needs it, and destroy of any instance sets it back to null.
     */
    public static Bitmap      defaultBanner;
    ImageLoader        bannerLoader;
    public boolean            showBadge;
    public int                rank;
    public int                rankColor;
    /**
     * Set only for ranks 1 to 3; other ranks leave this and rankColor at 0.
     */
    public int                rankIcon;
    public View.OnClickListener clickListener;

    public TopInfluencerItem(ItemActionListener listener, UserInfo2 user, int pos, boolean showBadge)
    {
        this.rank = pos;
        this.showBadge = showBadge;
        switch (rank)
        {
            case 1:
                rankColor = R.color.kt_theme_rank_1st;
                rankIcon = R.drawable.kt_influence_rank_1;
                break;
            case 2:
                rankColor = R.color.kt_theme_rank_2nd;
                rankIcon = R.drawable.kt_influence_rank_2;
                break;
            case 3:
                rankColor = R.color.kt_theme_rank_3rd;
                rankIcon = R.drawable.kt_influence_rank_3;
                break;
            default:
                break;
        }
        layoutRes = R.layout.kryptanium_influencers_top3_item_layout;
        super.setListener(listener);
        this.model = user;
        ImageCacheManager.getInstance();
        // The avatar loader sits in the inherited lifecycle field with a head placeholder. The
        // banner gets a separate loader on the normal image cache, with no placeholder set.
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        lifecycle.setPlaceholder(R.drawable.kryptanium_default_icon_head);
        ImageCacheManager.getInstance();
        bannerLoader = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
    }

    @Override
    public Object createTag(View view)
    {
        TopInfluencerHolder holder = new TopInfluencerHolder();

        Resources resources = SdkCore.getCurrentContext().getResources();
        boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Three cards fit across in landscape and two in portrait.
        int cols = isLandscape ? 3 : 2;
        int padding = resources.getDimensionPixelSize(R.dimen.kt_content_padding);

        // Card width is the screen width minus one padding per column plus one extra, split evenly
        // among the columns; the banner height is a third of it. For portrait, 1080 px and padding
        // 30: (1080 - 60 - 30) / 2 = 495, giving a height of 165.
        int width = (ScreenInfo.bounds.width() - padding * cols - padding) / cols;
        int height = (int) (width / 3f);
        // The avatar side is 1.3 times the banner height but not less than a third of the card
        // width. With height 165: (int) 214.5 = 214, and max(214, 165) keeps 214.
        int avatarWidth = (int) (height * 1.3);
        avatarWidth = Math.max(avatarWidth, (int) (width / 3f));

        // Kept in the holder so onBound can size the default banner bitmap.
        holder.bannerWidth = width;
        holder.bannerHeight = height;
        holder.root = view;
        holder.avatar = (KTCircleImageView) view.findViewById(R.id.kt_item_avatar);
        ViewGroup.LayoutParams layoutParams1 = holder.avatar.getLayoutParams();
        layoutParams1.width = avatarWidth;
        layoutParams1.height = avatarWidth;
        holder.banner = (KTRoundRectImageView) view.findViewById(R.id.kt_user_banner);
        holder.avatar.setBorderWidth(ViewUtils.dpToPx(SdkCore.getCurrentContext(), 1));
        ViewGroup.LayoutParams layoutParams2 = holder.banner.getLayoutParams();
        layoutParams2.width = width;
        layoutParams2.height = height;
        holder.banner.setRadius(resources.getDimensionPixelSize(R.dimen.kt_card_radius));
        // Only the two top corners are rounded, so the banner's bottom edge meets the card body
        // square.
        holder.banner.setCorners(true, true, false, false);
        View containerView = view.findViewById(R.id.kt_user_card_container);
        // API 17 and later keep the start and end paddings, so right-to-left layouts stay
        // mirrored; older versions only have left and right. The top padding is half the banner
        // height (82 for 165), which lets the avatar overlap the banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            containerView.setPadding(containerView.getPaddingStart(), height / 2, containerView.getPaddingEnd(),
                    containerView.getPaddingBottom());
        }
        else
        {
            containerView.setPadding(containerView.getPaddingLeft(), height / 2, containerView.getPaddingRight(),
                    containerView.getPaddingBottom());
        }
        holder.nickname = (TextView) view.findViewById(R.id.kt_item_nickname);
        holder.rankIcon = (ImageView) view.findViewById(R.id.kt_user_influence_rank);
        holder.pointsText = (TextView) view.findViewById(R.id.kt_user_influence_point);
        holder.pointsIcon = (ImageView) view.findViewById(R.id.kt_user_influence_point_icon);
        holder.followersText = (TextView) view.findViewById(R.id.kt_user_followers);

        return holder;
    }

    @Override
    public void onBound(Object tagObj, final boolean isScrolling)
    {
        final TopInfluencerHolder holder = (TopInfluencerHolder) tagObj;
        UserInfo2 influencer = (UserInfo2) model;

        if (influencer != null)
        {
            holder.nickname.setText(influencer.nickname);
            String avatarUrl = influencer.avatarUrl;
            // The avatar is requested at AppConfig.largeIconSize through the shared lifecycle
            // loader.
            PageUtils.loadAvatarSized(avatarUrl, lifecycle, holder.avatar, isScrolling, AppConfig.largeIconSize);

            Resources resources = SdkCore.getCurrentContext().getResources();
            holder.avatar.setBorderColor(resources.getColor(R.color.kryptanium_base_color_white));
            // Only ranks 1 to 3 set an icon; any other rank leaves whatever icon the recycled view
            // already held.
            switch (rank)
            {
                case 1:
                    holder.rankIcon.setImageResource(R.drawable.kt_icon_rank_1);
                    break;
                case 2:
                    holder.rankIcon.setImageResource(R.drawable.kt_icon_rank_2);
                    break;
                case 3:
                    holder.rankIcon.setImageResource(R.drawable.kt_icon_rank_3);
                    break;
                default:
                    break;
            }
            // For a negative value the minus is prepended by hand and only its absolute value is
            // passed to formatWithSeparator.
            if (((UserInfo2) model).influence.value < 0)
            {
                holder.pointsText.setText("-" + AppUtils.formatWithSeparator(Math.abs(((UserInfo2) model).influence.value), ',', 3));
            }
            else
            {
                holder.pointsText.setText(AppUtils.formatWithSeparator(((UserInfo2) model).influence.value, ',', 3));
            }
            holder.pointsIcon.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            holder.followersText.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_followers)
                    + " "
                    + Tools.formatCount(((UserInfo2) model).followersCount));

            // A banner URL is loaded at the topic image size, deferring to the scroll state.
            // Without one, the shared default bitmap is shown. It is created at this holder's
            // bannerWidth and bannerHeight and reused unchanged by later holders until destroy
            // clears it.
            if (!TextUtils.isEmpty(influencer.bannerUrl))
            {
                bannerLoader.display(AppUtils.buildImageUrl(influencer.bannerUrl, AppConfig.topicImageWidth,
                        AppConfig.topicImageHeight), holder.banner, !isScrolling);
            }
            else
            {
                if (defaultBanner == null)
                {
                    defaultBanner = ImageUtil.drawableToBitmap(SdkCore.getCurrentContext(), R.drawable.kt_hot_text_bg,
                            holder.bannerWidth, holder.bannerHeight);
                }
                holder.banner.setImageBitmap(defaultBanner);
            }

            // Every bind attaches a new TouchListener, alongside the click listener that this item
            // reuses.
            holder.root.setOnTouchListener(new TouchListener());
            holder.root.setOnClickListener(getClickListener());
        }
    }

    static class TopInfluencerHolder
    {
        View               root;
        KTCircleImageView  avatar;
        KTRoundRectImageView banner;
        TextView           nickname;
        ImageView          rankIcon;
        TextView           pointsText;
        ImageView          pointsIcon;
        TextView           followersText;
        int                bannerWidth;
        int                bannerHeight;
    }

    @Override
    public void destroy()
    {
        // Drops this item's listener and the shared default banner, which the next bind without a
        // banner URL rebuilds.
        clickListener = null;
        defaultBanner = null;
        super.destroy();
    }
    /**
     * Builds the throttled listener on the first call and returns that instance afterwards, until
     * destroy clears it.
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
