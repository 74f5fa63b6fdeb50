/*
 * Builds the account home screen from the menu in the fragment arguments and the stored user,
 * inflating the root view once and reusing it on later onCreateView calls. The menu's type picks
 * which parts are shown: type 1 shows the header bar, VIP stats and sign button; type 2 shows the
 * gift and task containers; any other type shows a title bar with the menu name. VIP data is bound
 * first from the copy MenuResolver has saved, then loadVipInfo fetches fresh data whose response
 * replaces the vipInfo field, rebinds the VIP views, refreshes the grid badges and saves the copy
 * again. The new-message badge is refreshed through a MessageReceiver that onResume registers and
 * onStop unregisters, and sign-in goes through sign() and showSignResult.
 */
package com.dorrevik.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.AdvTO;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.data.to.SignResult;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.VipInfoTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.dialog.HintDialog;
import com.dorrevik.fragment.login.MessageManager.MessageReceiver;
import com.dorrevik.fragment.login.MessageManager.MessageRefreshListener;
import com.dorrevik.util.ActionLauncher;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.LinkOpener;
import com.dorrevik.util.ResourceIds.ColorRes;
import com.dorrevik.util.ResourceIds.DrawableRes;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.ResourceIds.LayoutIds;
import com.dorrevik.util.ResourceIds.StringRes;
import com.dorrevik.util.ResourceUtil;
import com.dorrevik.util.Util;
import com.dorrevik.util.cache.DrawableCache;
import com.dorrevik.util.dbcache.DbCacheManager;
import com.dorrevik.widget.VipAnimView;
import com.dorrevik.widget.vollyextend.CircleRoundImageView;

import java.util.List;

/**
 * 账号中心首页
 */
public class HomeFragment extends BaseFragment {

    /**
     * 新消息
     */
    private TextView msgCountView = null;
    /**
     * Badge of the type-11 menu item. It is set only in buildMenuGrid and stays null when the menu
     * has no such item, so updateVipBadges skips it.
     */
    private TextView discountView = null;
    /**
     * 抵用券
     */
    private TextView voucherCountView = null;
    /**
     * 游戏卡
     */
    private TextView cardCountView = null;
    /** 抵用券按钮 */
    private LinearLayout voucherLayout = null;
    /**
     * Inflated once on the first onCreateView and kept for the fragment's lifetime, so all view
     * fields below refer to this same tree.
     */
    private ViewGroup rootView;
    /** 菜单项的宽度 */
    private int menuItemWidth;

    /** 用户菜单 */
    DrogueMenuTo menu;
    /** 用户信息 */
    UserTO user;
    /** 菜单布局类型 */
    private int menuType = 1;


    /** 菜单请求路径 */
    String menuUrl = null;
    /**
     * Child items of the argument menu, in grid order. It stays null when no "menu" argument was
     * passed, and then MenuAdapter.getCount returns 0 and the grid is left empty.
     */
    private List<DrogueMenuTo> menuList;


    /**
     * Reads the argument menu on every call, but builds and binds the view tree only while
     * rootView is still null. Later calls return the cached tree after detaching it from any
     * previous parent.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Width of one menu icon and label, 60dp converted to pixels, which MenuAdapter applies to
        // every item.
        menuItemWidth = Util.dip2px(context, 60);
        padding = Util.dip2px(context, 12f);
        // The user is read before the null check on rootView, so it is refreshed on every call,
        // but the views built below keep the values from the first call.
        user = Util.getUserTO(context);
        // 获取菜单数据
        DrogueMenuTo parcelable = getArguments().getParcelable("menu");
        // Without a menu argument the defaults stay: menuType 1, menu and menuUrl null, menuList
        // null.
        if (parcelable != null) {
            menu = parcelable;
            menuUrl = parcelable.getUrl();
            menuList = parcelable.getChildren();
            menuType = parcelable.getType();
        }
        // 初始化需要缓存的视图对象
        if (rootView == null) {
            // Inflated with no parent, so the root has no layout params yet; that is why the block
            // below may create them.
            rootView = (ViewGroup) inflater.inflate(LayoutIds.home_fragment, null);
            // An empty listener makes the root consume taps so they do not reach whatever lies
            // under this fragment.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 空实现，拦截点击事件
                }
            });

            // 获取VIP信息
            vipInfo = MenuResolver.getVipInfo(context, user);


            // 宽度填满父容器，内容在父容器中居中
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            // The cast expects FrameLayout params when any are present. A root without params gets
            // new MATCH_PARENT params before the width and gravity are forced.
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
            }
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            rootView.setLayoutParams(lp);


            avatarView = (CircleRoundImageView) rootView
                    .findViewById(IdRes.avatar);
            nameView = (TextView) rootView.findViewById(IdRes.nickname);
            // Avatar and nickname share one listener, so tapping either opens the user info page.
            OnClickListener l = new OnClickListener() {
                // 点击用户头像
                @Override
                public void onClick(View v) {
                    // Reads the vipInfo field at tap time, so the page gets the latest data
                    // loadVipInfo has stored, not the copy bound at creation.
                    ActionLauncher.openUserInfo(context, listener, vipInfo);
                }
            };
            avatarView.setOnClickListener(l);
            nameView.setOnClickListener(l);

            // 初始化头像图片
            ImageLoader.loadImage(context, avatarView, user.getAvatarUrl(),
                    DrawableRes.dcn_default_avatar, false);

            String nickname = user.getNickName();
            nameView.setText(nickname);
            levelContainer = (LinearLayout) rootView.findViewById(IdRes.level_container);

            vipLayout = (RelativeLayout) rootView.findViewById(IdRes.vip_layout);
            accountNumView = (TextView) rootView.findViewById(IdRes.account_num);
            vipIconView = (ImageView) rootView.findViewById(IdRes.vip_icon);
            vipScoreView = (TextView) rootView.findViewById(IdRes.vip_score);

            vipStatsLayout = (LinearLayout) rootView.findViewById(IdRes.vip_stats);
            pointsView = (TextView) vipStatsLayout.findViewById(IdRes.points);
            ticketView = (TextView) vipStatsLayout.findViewById(IdRes.tickets);
            luckyDrawView = (TextView) vipStatsLayout.findViewById(IdRes.lottery_count);
            luckyDrawIcon = (TextView) vipStatsLayout.findViewById(IdRes.lottery_coin_icon);
            luckyDrawLabel = (TextView) vipStatsLayout.findViewById(IdRes.lottery_label);

            // Binds the cached VIP info, or hides the VIP block when there is none. It also sets
            // signedToday, which updateSignButton below reads.
            bindVipInfo(vipInfo);
            accountNumView.setText("乐号：" + user.getAccountNo());
            vipLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the VIP block requests fresh VIP info instead of navigating
                    // anywhere.
                    loadVipInfo();
                }
            });

            giftContainer = (LinearLayout) rootView.findViewById(IdRes.gift_container);
            taskContainer = (RelativeLayout) rootView.findViewById(IdRes.task_container);

            headerBar = (LinearLayout) rootView.findViewById(IdRes.header_bar);
            titleLayout = (LinearLayout) rootView.findViewById(IdRes.title_layout);
            shortcutLayout = (LinearLayout) rootView.findViewById(IdRes.shortcut_layout);
            shortcutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the user's shortcut list as read on each tap.
                    new FloatingShortcutDialog(context, listener, user.getShortcuts()).show();
                }
            });

            signLayout = (LinearLayout) rootView.findViewById(IdRes.sign_layout);
            // Signs in, or once signed today opens the sign-in page.
            signLayout.setOnClickListener(new SignClickListener(this));
            // Draws the sign button now from the signedToday value that bindVipInfo set above;
            // bindVipInfo also posts a second update 200 ms later.
            updateSignButton();

            ImageView bgView = (ImageView) rootView.findViewById(IdRes.content_background);
            // FIT_XY stretches the image to the view bounds, which are resized below to keep the
            // image's aspect ratio.
            bgView.setScaleType(ScaleType.FIT_XY);


            DrawableCache imgLoad = new DrawableCache(context);
            // The background comes from a URL stored in shared preferences. When nothing is stored
            // or cached the drawable is null and the layout's default background is kept.
            Drawable bgDrawable = imgLoad.getDrawable(Util.getFromSharedPreferences("dj_account_content_pic_url", context, null));
            if (bgDrawable != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Without a listener the content width is unknown, so the background is left
                // unset.
                if (listener != null) {
                    // Keeps the image's aspect ratio at the content width: a 750x300 drawable at a
                    // content width of 1080 gives 300 * 1080 / 750 = 432. Integer division drops
                    // any fraction.
                    int targetWidth = listener.getContentWidth();
                    int targetHeight = (bgDrawable.getIntrinsicHeight() * targetWidth)
                            / bgDrawable.getIntrinsicWidth();
                    ViewGroup.LayoutParams bgViewLp = bgView.getLayoutParams();
                    bgViewLp.width = targetWidth;
                    bgViewLp.height = targetHeight;
                    bgView.setBackgroundDrawable(bgDrawable);
                }
            }


            // Type 1: header bar with the title image, a 5dp divider, VIP stats shown; gift, task
            // and title bar hidden.
            if (menuType == 1) {
                headerBar.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rootView
                        .findViewById(IdRes.header_divider).getLayoutParams();
                lp1.height = Util.dip2px(context, 5);

                Drawable mBackground = imgLoad.getDrawable(
                        Util.getFromSharedPreferences("dj_acount_title_pic_url", context, null));
                if (mBackground != null) {
                    headerBar.setBackgroundDrawable(mBackground);
                }

                giftContainer.setVisibility(View.GONE);
                giftContainer.setEnabled(false);
                taskContainer.setVisibility(View.GONE);
                taskContainer.setEnabled(false);

                titleLayout.setVisibility(View.GONE);
                titleLayout.setEnabled(false);

                vipStatsLayout.setVisibility(View.VISIBLE);

            } else if (menuType == 2) {

                // Type 2: a thin 1dp divider with no header bar, gift and task containers shown,
                // VIP stats hidden.
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rootView
                        .findViewById(IdRes.header_divider).getLayoutParams();
                lp1.height = Util.dip2px(context, 1);

                headerBar.setVisibility(View.GONE);
                headerBar.setEnabled(false);

                giftContainer.setVisibility(View.VISIBLE);
                taskContainer.setVisibility(View.VISIBLE);

                titleLayout.setVisibility(View.GONE);
                titleLayout.setEnabled(false);


                vipStatsLayout.setVisibility(View.GONE);

            } else {
                // Any other type shows only the title bar with the menu's name. menuType differs
                // from its default 1 only when the argument menu was present, so menu is non-null
                // here.
                headerBar.setVisibility(View.GONE);
                giftContainer.setVisibility(View.GONE);
                taskContainer.setVisibility(View.GONE);

                titleLayout.setVisibility(View.VISIBLE);
                Drawable mBackground = imgLoad.getDrawable(
                        Util.getFromSharedPreferences("dj_acount_title_pic_url", context, null));
                if (mBackground != null) {
                    titleLayout.setBackgroundDrawable(mBackground);
                }
                ((TextView) titleLayout.findViewById(IdRes.title_text))
                        .setText(menu.getName());
                vipStatsLayout.setVisibility(View.GONE);
            }


            // The task container always gets a click listener, even in the types where it is
            // hidden.
            taskContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionLauncher.openTasks(context, listener);
                }
            });

            // The level is drawn one digit at a time from drawables named by digit: level 25 adds
            // dcn_level_2 and then dcn_level_5, each 6dp by 8dp. A negative level hides the
            // container but keeps its space.
            if (user.getLevel() >= 0) {
                levelContainer.setVisibility(View.VISIBLE);
                String levelStr = user.getLevel() + "";
                for (int i = 0; i < levelStr.length(); i++) {
                    String digit = levelStr.substring(i, i + 1);
                    int res = ResourceUtil.getDrawableId(context, "dcn_level_" + digit);
                    View view = new View(context);
                    view.setBackgroundResource(res);
                    LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                            Util.dip2px(context, 6), Util.dip2px(context, 8));
                    levelContainer.addView(view, vlp);
                }
            } else {
                levelContainer.setVisibility(View.INVISIBLE);
            }
            // Built after the VIP info was bound above, so the grid badges can read the cached
            // vipInfo.
            buildMenuGrid();


            // With no shortcuts the gift container becomes INVISIBLE; in type 2 this overrides the
            // VISIBLE set above. With shortcuts it only gets the dialog listener, so in the other
            // types it stays GONE.
            if (user.getShortcuts() == null || user.getShortcuts().size() == 0) {
                giftContainer.setVisibility(View.INVISIBLE);
            } else {
                giftContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FloatingShortcutDialog(context, listener, user.getShortcuts()).show();
                    }
                });
            }
        }
        // rootView有可能已经被添加到父容器中，这里先将它移除父容器，防止 already has a parent的错误!
        ViewGroup vg = (ViewGroup) rootView.getParent();
        // Without this, adding a cached root that still has a parent into a new container would
        // throw.
        if (vg != null) {
            vg.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Runs the same lookup and binding as the first-time block of onCreateView against the
     * existing rootView, which must already be inflated. Here the sign button calls sign() on
     * every tap.
     */
    private void bindViews() {
        // 获取VIP信息
        vipInfo = MenuResolver.getVipInfo(context, user);


        // 宽度填满父容器，内容在父容器中居中
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // The same params handling as in onCreateView: create MATCH_PARENT params when the root
        // has none, then force full width and centring.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        rootView.setLayoutParams(lp);


        avatarView = (CircleRoundImageView) rootView
                .findViewById(IdRes.avatar);
        nameView = (TextView) rootView.findViewById(IdRes.nickname);
        OnClickListener l = new OnClickListener() {
            // 点击用户头像
            @Override
            public void onClick(View v) {
                ActionLauncher.openUserInfo(context, listener, vipInfo);
            }
        };
        avatarView.setOnClickListener(l);
        nameView.setOnClickListener(l);

        // 初始化头像图片
        ImageLoader.loadImage(context, avatarView, user.getAvatarUrl(),
                DrawableRes.dcn_default_avatar, false);

        String nickname = user.getNickName();
        nameView.setText(nickname);
        levelContainer = (LinearLayout) rootView.findViewById(IdRes.level_container);

        vipLayout = (RelativeLayout) rootView.findViewById(IdRes.vip_layout);
        accountNumView = (TextView) rootView.findViewById(IdRes.account_num);
        vipIconView = (ImageView) rootView.findViewById(IdRes.vip_icon);
        vipScoreView = (TextView) rootView.findViewById(IdRes.vip_score);

        vipStatsLayout = (LinearLayout) rootView.findViewById(IdRes.vip_stats);
        pointsView = (TextView) vipStatsLayout.findViewById(IdRes.points);
        ticketView = (TextView) vipStatsLayout.findViewById(IdRes.tickets);
        luckyDrawView = (TextView) vipStatsLayout.findViewById(IdRes.lottery_count);
        luckyDrawIcon = (TextView) vipStatsLayout.findViewById(IdRes.lottery_coin_icon);
        luckyDrawLabel = (TextView) vipStatsLayout.findViewById(IdRes.lottery_label);

        // Binding hides the VIP block when vipInfo is null and otherwise sets signedToday for the
        // sign button drawn below.
        bindVipInfo(vipInfo);
        accountNumView.setText("乐号：" + user.getAccountNo());
        vipLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadVipInfo();
            }
        });

        giftContainer = (LinearLayout) rootView.findViewById(IdRes.gift_container);
        taskContainer = (RelativeLayout) rootView.findViewById(IdRes.task_container);

        headerBar = (LinearLayout) rootView.findViewById(IdRes.header_bar);
        titleLayout = (LinearLayout) rootView.findViewById(IdRes.title_layout);
        shortcutLayout = (LinearLayout) rootView.findViewById(IdRes.shortcut_layout);
        shortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FloatingShortcutDialog(context, listener, user.getShortcuts()).show();
            }
        });

        signLayout = (LinearLayout) rootView.findViewById(IdRes.sign_layout);
        // Every tap sends a new sign-in request, whatever signedToday holds.
        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sign();
            }
        });
        updateSignButton();

        ImageView bgView = (ImageView) rootView.findViewById(IdRes.content_background);
        bgView.setScaleType(ScaleType.FIT_XY);


        DrawableCache imgLoad = new DrawableCache(context);
        // Uses the same preference key and the same aspect-ratio sizing as onCreateView.
        Drawable bgDrawable = imgLoad.getDrawable(Util.getFromSharedPreferences("dj_account_content_pic_url", context, null));
        if (bgDrawable != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (listener != null) {
                int imgWidth = listener.getContentWidth();
                int targetWidth = imgWidth;
                // Height keeps the drawable's ratio at the content width, truncated by integer
                // division.
                int targetHeight = (bgDrawable.getIntrinsicHeight() * targetWidth)
                        / bgDrawable.getIntrinsicWidth();
                ViewGroup.LayoutParams bgViewLp = bgView.getLayoutParams();
                bgViewLp.width = targetWidth;
                bgViewLp.height = targetHeight;
                bgView.setBackgroundDrawable(bgDrawable);
            }
        }


        // The three layout branches match those in onCreateView.
        if (menuType == 1) {
            headerBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rootView
                    .findViewById(IdRes.header_divider).getLayoutParams();
            lp1.height = Util.dip2px(context, 5);

            Drawable mBackground = imgLoad.getDrawable(
                    Util.getFromSharedPreferences("dj_acount_title_pic_url", context, null));
            if (mBackground != null) {
                headerBar.setBackgroundDrawable(mBackground);
            }

            giftContainer.setVisibility(View.GONE);
            giftContainer.setEnabled(false);
            taskContainer.setVisibility(View.GONE);
            taskContainer.setEnabled(false);

            titleLayout.setVisibility(View.GONE);
            titleLayout.setEnabled(false);

            vipStatsLayout.setVisibility(View.VISIBLE);

        } else if (menuType == 2) {

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rootView
                    .findViewById(IdRes.header_divider).getLayoutParams();
            lp1.height = Util.dip2px(context, 1);

            headerBar.setVisibility(View.GONE);
            headerBar.setEnabled(false);

            giftContainer.setVisibility(View.VISIBLE);
            taskContainer.setVisibility(View.VISIBLE);

            titleLayout.setVisibility(View.GONE);
            titleLayout.setEnabled(false);


            vipStatsLayout.setVisibility(View.GONE);

        } else {
            headerBar.setVisibility(View.GONE);
            giftContainer.setVisibility(View.GONE);
            taskContainer.setVisibility(View.GONE);

            // As in onCreateView, this branch needs a non-null menu for its name, which holds
            // whenever menuType is not the default 1.
            titleLayout.setVisibility(View.VISIBLE);
            Drawable mBackground = imgLoad.getDrawable(
                    Util.getFromSharedPreferences("dj_acount_title_pic_url", context, null));
            if (mBackground != null) {
                titleLayout.setBackgroundDrawable(mBackground);
            }
            ((TextView) titleLayout.findViewById(IdRes.title_text))
                    .setText(menu.getName());
            vipStatsLayout.setVisibility(View.GONE);
        }


        // Opens the task page through the listener, which may be null.
        taskContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionLauncher.openTasks(context, listener);
            }
        });

        // Digit drawables are appended to levelContainer one per digit of the level.
        if (user.getLevel() >= 0) {
            levelContainer.setVisibility(View.VISIBLE);
            String levelStr = user.getLevel() + "";
            for (int i = 0; i < levelStr.length(); i++) {
                String digit = levelStr.substring(i, i + 1);
                int res = ResourceUtil.getDrawableId(context, "dcn_level_" + digit);
                View view = new View(context);
                view.setBackgroundResource(res);
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                        Util.dip2px(context, 6), Util.dip2px(context, 8));
                levelContainer.addView(view, vlp);
            }
        } else {
            levelContainer.setVisibility(View.INVISIBLE);
        }
        // Builds the menu rows into the grid container.
        buildMenuGrid();


        // An empty or null shortcut list hides the gift container but keeps its space.
        if (user.getShortcuts() == null || user.getShortcuts().size() == 0) {
            giftContainer.setVisibility(View.INVISIBLE);
        } else {
            giftContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FloatingShortcutDialog(context, listener, user.getShortcuts()).show();
                }
            });
        }
    }

    /**
     * Only type 1 shows the sign button. The icon and text follow signedToday, so this must be
     * called again after that flag changes, and signLayout must already be looked up.
     */
    final void updateSignButton() {
        if (menuType == 1) {
            signLayout.setVisibility(View.VISIBLE);
            ((ImageView) signLayout.findViewById(IdRes.sign_icon))
                    .setImageResource(signedToday ? DrawableRes.signed_icon : DrawableRes.sign_icon);
            ((TextView) signLayout.findViewById(IdRes.sign_text))
                    .setText(signedToday ? "已签到" : "签到");
        } else {
            signLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 动态创建  菜单项
     */
    private void buildMenuGrid() {
        // Lays out the menu items in rows of three, each row a fresh menu_row layout. Badge views
        // for message, discount, voucher and card items are kept in fields so they can be updated
        // later without rebuilding the grid.
        LinearLayout gridView = (LinearLayout) rootView.findViewById(IdRes.menu_grid);
        // 每行三个菜单，根据可用宽度计算水平间距
        int padding = 0;
        // Spreads the leftover width over four gaps around three 60dp items. Example at density 3
        // with a content width of 1080: 60dp is 180px, (1080 - 540) / 4 = 135, so each cell is
        // 315px wide. Without a listener the gap is 0 and cells are 60dp wide.
        if (listener != null) {
            padding = (listener.getContentWidth() - (3 * Util.dip2px(getHostContext(), 60))) / 4;
        }

        int cellWidth = Util.dip2px(getHostContext(), 60) + padding;
        MenuAdapter adapter = new MenuAdapter(context);

        LinearLayout wrapper = null;
        // The count comes from menuList, so the loop and the menuList.get(i) call below walk the
        // same items.
        for (int i = 0; i < adapter.getCount(); i++) {
            DrogueMenuTo drogueMenuTo = menuList.get(i);
            // Column 0 starts a new row. Rows get ids 1000 plus the row index, so item 4 lands in
            // row 1, which has id 1001.
            int column = i % 3;
            // 每次创建一个新的row视图
            if (column == 0) {
                // wrapper is only replaced at column 0, so columns 1 and 2 add their items to the
                // row made for the same three items.
                wrapper = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.menu_row, null, false);
                wrapper.setId(1000 + i / 3);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The left margin equals one gap, so the first cell starts one gap from the edge.
                lp.leftMargin = padding;
                gridView.addView(wrapper, lp);
            }


            LinearLayout children = (LinearLayout) wrapper.findViewById(IdRes.menu_row_items);
            // With a null convertView the adapter always inflates a new item against the row's
            // item container.
            View itemView = adapter.getView(i, null, children);
            // The item was inflated with that container as parent, which is why its params are
            // LinearLayout params that can be cast here.
            LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            // Each cell is the 60dp item plus one gap wide, which spaces the items evenly across
            // the row.
            ip.width = cellWidth;
            children.addView(itemView, ip);

            // A final copy of the loop index for the listener below.
            final int index = i;
            itemView.findViewById(IdRes.menu_item_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeated fast taps are dropped, so only the first opens anything.
                            if (Util.isFastDoubleClick()) {
                                return;
                            }

                            // Looks the item up again at tap time by its index in menuList.
                            DrogueMenuTo menuTo = menuList.get(index);

                            // Records the tap together with the menu item's id.
                            EventTracker.onEventValue(context, "BDN", menuTo.getId());

                            // Type 6 goes straight to openMenu with its own type. URLs with the
                            // tool cache's base URL go through DbCacheManager when a uid is known,
                            // where -1 means none, and otherwise open as type 0. Every other URL
                            // gets the common parameters appended.
                            if (6 == menuTo.getType()) {
                                if (listener != null) {
                                    listener.openMenu(menuTo.getType(), menuTo);
                                }
                            } else if (menuTo.getUrl().startsWith(DbCacheManager.BASE_URL)) {
                                // 缓存的链接跳转
                                String shortcutUrl = menuTo.getUrl();
                                long uid = user.getUid();
                                if (uid != -1) {
                                    DbCacheManager cacheManager = new DbCacheManager(context, uid, shortcutUrl);
                                    // The cache manager receives a copy of the menu item, not the
                                    // list entry itself.
                                    DrogueMenuTo to = menuTo.copy();
                                    cacheManager.handleMenu(listener, to);
                                } else {
                                    if (listener != null) {
                                        listener.openMenu(0, menuTo);
                                    }
                                }
                            } else {
                                // 动态链接追加参数处理
                                Uri.Builder builder = Uri.parse(menuTo.getUrl()).buildUpon();
                                // The item's URL gets the common parameters added to its query
                                // before it is opened.
                                UrlBuilder.appendCommonParams(context, builder);
                                String urlStr = builder.toString();

                                // An empty URL after building shows a toast instead of opening
                                // anything.
                                if (!TextUtils.isEmpty(urlStr)) {
                                    DrogueMenuTo to = menuTo.copy();
                                    // The copy gets the URL with the parameters, so the list entry
                                    // keeps its original URL.
                                    to.setUrl(urlStr);
                                    if (listener != null) {
                                        listener.openMenu(0, to);
                                    }
                                } else {
                                    Util.showToast(context,
                                            context.getString(StringRes.menu_url_empty));
                                }
                            }
                        }
                    });
            // 设置徽章信息
            switch (drogueMenuTo.getType()) {
                // Type 6 holds the message badge. This first fill shows the raw count, for example
                // "5条", without the 99+ cap that refreshMsgBadge applies.
                case 6:
                    Dorrevik dorrevik = Dorrevik.getInstance();
                    // A null Dorrevik instance counts as having no new messages.
                    boolean hasNewMsg = (dorrevik != null && dorrevik.getNewMsgNum() > 0);
                    msgCountView = (TextView) itemView
                            .findViewById(IdRes.menu_badge);
                    if (hasNewMsg) {
                        msgCountView.setText(dorrevik.getNewMsgNum() + "条");
                        msgCountView.setVisibility(View.VISIBLE);
                        msgCountView.setBackgroundResource(DrawableRes.msg_badge_bg);
                    } else {
                        msgCountView.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Discounts strictly between 0 and 1 show as a percentage, dropping a trailing
                // zero: 0.8 gives 80 and then "8折", while 0.75 gives "75折". When vipInfo is null
                // the badge keeps the layout's default state.
                case 11:
                    discountView = (TextView) itemView.findViewById(IdRes.menu_badge);
                    if (vipInfo != null) {
                        if (vipInfo.getDiscount() > 0 && vipInfo.getDiscount() < 1) {
                            int percent = (int) (vipInfo.getDiscount() * 100);
                            percent = percent % 10 == 0 ? percent / 10 : percent;
                            discountView.setText(percent + "折");
                            discountView.setVisibility(View.VISIBLE);
                            discountView.setBackgroundResource(DrawableRes.badge_bg);
                        } else {
                            discountView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                // The voucher tip strip and its arrow belong to the row, not the item. The arrow's
                // left margin lines it up with the item's column: column 2 with a 315px cell and
                // 25dp (75px at density 3) gives 2 * 315 + 75 = 705.
                case 12:
                    voucherCountView = (TextView) itemView.findViewById(IdRes.menu_badge);
                    voucherLayout = (LinearLayout) wrapper.findViewById(IdRes.voucher_layout);
                    ImageView iv = (ImageView) wrapper.findViewById(IdRes.voucher_arrow);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) voucherLayout.getLayoutParams();
                    // The right margin matches the row's left gap, so the strip is inset by the
                    // same amount on both sides.
                    layoutParams.rightMargin = padding;
                    layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    layoutParams.leftMargin = column * cellWidth + Util.dip2px(getHostContext(), 25);
                    if (vipInfo != null) {
                        // A count of 0 or less hides the badge but keeps its space. Unlike
                        // updateVipBadges, there is no 99+ cap here.
                        if (vipInfo.getVoucherCount() > 0) {
                            voucherCountView.setText(vipInfo.getVoucherCount() + "个");
                            voucherCountView.setVisibility(View.VISIBLE);
                            voucherCountView.setBackgroundResource(DrawableRes.badge_bg);
                        } else {
                            voucherCountView.setVisibility(View.INVISIBLE);
                        }
                        // An empty tip hides the strip. Otherwise it shows the tip, and a tap
                        // opens the voucher URL.
                        if (TextUtils.isEmpty(vipInfo.getVoucherTip())) {
                            voucherLayout.setVisibility(View.INVISIBLE);
                        } else {
                            TextView info = (TextView) voucherLayout.findViewById(IdRes.voucher_tip);
                            voucherLayout.setVisibility(View.VISIBLE);
                            info.setText(vipInfo.getVoucherTip());
                            voucherLayout.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Reads the vipInfo field at tap time, so a tap after a reload
                                    // opens the newer voucher URL.
                                    if (listener != null && !TextUtils.isEmpty(vipInfo.getVoucherUrl())) {
                                        listener.openUrl("", vipInfo.getVoucherUrl(), vipInfo.getVoucherUrl());
                                        EventTracker.onEvent(context, "B014");
                                    }
                                }
                            });
                        }
                    }
                    break;
                case 13:
                    // The card badge shows the count with "张", hidden when it is 0 or less.
                    cardCountView = (TextView) itemView.findViewById(IdRes.menu_badge);
                    if (vipInfo != null) {
                        if (vipInfo.getCardCount() > 0) {
                            cardCountView.setText(vipInfo.getCardCount() + "张");
                            cardCountView.setVisibility(View.VISIBLE);
                            cardCountView.setBackgroundResource(DrawableRes.badge_bg);
                        } else {
                            cardCountView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }

        }
    }


    /**
     * 当新的消息数量改变时更新消息数量的显示
     */
    public final void refreshMsgBadge() {
        // Nothing to update until buildMenuGrid has found a type-6 item. Counts over 99 show as
        // "99+条", so 150 becomes "99+条". With no new messages the badge is GONE here, while
        // buildMenuGrid uses INVISIBLE.
        if (msgCountView == null) {
            return;
        }
        Dorrevik dorrevik = Dorrevik.getInstance();
        boolean hasNewMsg = (dorrevik != null && dorrevik.getNewMsgNum() > 0);

        if (hasNewMsg) {
            String msgStr = dorrevik.getNewMsgNum() + "条";
            if (dorrevik.getNewMsgNum() > 99) {
                msgStr = "99+条";
            }
            msgCountView.setText(msgStr);
            msgCountView.setVisibility(View.VISIBLE);
            msgCountView.setBackgroundResource(DrawableRes.msg_badge_bg);
        } else {
            msgCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Each resume registers the message listener, refreshes the badge once right away and reloads
     * the VIP info from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        messageCounter.register(context, new MessageRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMsgBadge();
            }
        });
        refreshMsgBadge();
        loadVipInfo();
    }

    /**
     * Unregisters the receiver that onResume registered, so message refreshes stop while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        messageCounter.unregister(context);
    }

    private LinearLayout levelContainer;
    private LinearLayout giftContainer;
    private RelativeLayout taskContainer;

    private CircleRoundImageView avatarView;
    private TextView nameView;

    private LinearLayout headerBar;
    private LinearLayout titleLayout;
    private LinearLayout shortcutLayout;
    private LinearLayout signLayout;
    private RelativeLayout vipLayout;
    private TextView accountNumView;
    private ImageView vipIconView;
    private TextView vipScoreView;

    private LinearLayout vipStatsLayout;
    private TextView pointsView;
    private TextView ticketView;
    private TextView luckyDrawView;
    private TextView luckyDrawIcon;
    private TextView luckyDrawLabel;


    /**
     * Starts with the cached copy from MenuResolver and is replaced by each loadVipInfo response.
     * Click handlers read it at tap time.
     */
    VipInfoTO vipInfo = null;
    private int padding;
    /**
     * True when the bound VIP info has a non-zero sign status. updateSignButton reads it.
     */
    boolean signedToday = false;

    /**
     * 初始化Vip信息
     */
    public final void bindVipInfo(final VipInfoTO vipTo) {
        // Null info hides the whole VIP block and leaves every other view as it was.
        if (vipTo == null) {
            vipLayout.setVisibility(View.GONE);
            return;
        } else {
            vipLayout.setVisibility(View.VISIBLE);
        }
        signedToday = vipTo.getSignStatus() != 0;
        // The sign button is updated in a posted task. The first call comes from onCreateView
        // before signLayout has been looked up, and the delay lets that lookup happen first.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSignButton();
            }
        }, 200);

        // 设置VIP图标
        int vip = vipTo.getVipLevel();
        // The icon depends on both the VIP level and the user's VIP type.
        setVipIcon(vip, vipIconView);
        vipScoreView
                .setText(formatPoints(vipTo.getScore() + "")
                        + "/" + formatPoints(vipTo.getNextScore() + ""));
        // Measuring with UNSPECIFIED gives the score text's natural width. The animation view is
        // set 10dp narrower than that: 200px of text at density 3 gives 200 - 30 = 170.
        int makeMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        vipScoreView.measure(makeMeasureSpec, makeMeasureSpec);
        int measuredWidth = vipScoreView.getMeasuredWidth();
        VipAnimView bgView = (VipAnimView) rootView.findViewById(IdRes.vip_anim);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
        params.width = measuredWidth - Util.dip2px(context, 10);


        // The whole parent row of each count is the tap target, not just the number.
        pointsView.setText(formatPoints(vipTo.getPoints()));
        ((ViewGroup) pointsView.getParent()).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    EventTracker.onEvent(context, "B010");
                    // The points mall URL is built from the account number and token and opens
                    // only when it is non-empty.
                    String pointMallUrl =
                            UrlBuilder.getPointsUrl(context, user.getAccountNo(), user.getToken());
                    if (!TextUtils.isEmpty(pointMallUrl)) {
                        listener.openUrl(null, pointMallUrl, pointMallUrl);
                    }
                }
            }
        });

        ticketView.setText(formatPoints(vipTo.getTickets()));
        ((ViewGroup) ticketView.getParent()).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    EventTracker.onEvent(context, "B011");
                    // Uses the tickets URL of the vipTo bound here, not the vipInfo field.
                    listener.openUrl(null, vipTo.getTicketsUrl(), vipTo.getTicketsUrl());
                }
            }
        });


        // A free lottery count that is non-empty and not "0" is shown with the free label and no
        // coin icon. Otherwise the coin count is shown with the coin icon.
        if (!TextUtils.isEmpty(vipTo.getFreeLotteryCount()) && !vipTo.getFreeLotteryCount().equals("0")) {
            luckyDrawView.setText(formatPoints(vipTo.getFreeLotteryCount()));
            luckyDrawIcon.setVisibility(View.GONE);
            luckyDrawLabel.setText("免费抽奖");
        } else {
            luckyDrawView.setText(formatPoints(vipTo.getLotteryCoins()));
            luckyDrawIcon.setVisibility(View.VISIBLE);
            luckyDrawLabel.setText("金币抽奖");
        }
        ((ViewGroup) luckyDrawView.getParent().getParent()).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeated fast taps are dropped, so only one lottery launch happens.
                if (Util.isFastDoubleClick()) {
                    return;
                }

                EventTracker.onEvent(context, "B012");
                ActionLauncher.startLottery(context, listener,
                        vipTo.getLotteryGameId(), vipTo.getLotteryName(), vipTo.getLotteryIcon(),
                        vipTo.getLotteryUrl(), 2,
                        vipTo.getLotteryDesc());
            }
        });
    }


    /**
     * Shortens numbers of five or more digits to ten-thousands with one truncated decimal:
     * "123456" gives "12.3W", "129999" gives "12.9W", and "120000" gives "12W" because a '0'
     * decimal is dropped. Null or empty gives "0", and four or fewer characters are returned
     * unchanged.
     */
    private static String formatPoints(String pointsStr) {
        if (TextUtils.isEmpty(pointsStr)) {
            pointsStr = "0";
        } else if (pointsStr.length() > 4) {
            pointsStr = pointsStr.substring(0, pointsStr.length() - 4) + (pointsStr.charAt(pointsStr.length() - 4) != '0' ? ("." + pointsStr.charAt(pointsStr.length() - 4)) : "") + "W";
        }
        return pointsStr;
    }

    /**
     * 更新vip徽章的显示，更新内容包括：抵用券个数，游戏卡个数，折扣信息
     */
    public final void updateVipBadges(final VipInfoTO vipInfo) {
        // Updates only the badge views that buildMenuGrid created, so the grid must already exist.
        // A null vipInfo leaves every badge as it is.
        if (vipInfo == null) {
            return;
        }
        if (discountView != null) {
            // Unlike the (0, 1) check in buildMenuGrid, any discount other than exactly 1.0 shows
            // a badge; 0.8 gives "8折".
            if (vipInfo.getDiscount() != 1.0) {
                int percent = (int) (vipInfo.getDiscount() * 100);
                percent = percent % 10 == 0 ? percent / 10 : percent;
                discountView
                        .setText(percent + "折");
                discountView.setVisibility(View.VISIBLE);
                discountView.setBackgroundResource(DrawableRes.badge_bg);
            } else {
                discountView.setVisibility(View.INVISIBLE);
            }
        }
        if (voucherCountView != null) {
            // Counts over 99 are capped, so 120 shows "99+个".
            if (vipInfo.getVoucherCount() > 0) {
                String i = vipInfo.getVoucherCount() + "个";
                if (vipInfo.getVoucherCount() > 99) {
                    i = "99+个";
                }
                voucherCountView.setText(i);
                voucherCountView.setVisibility(View.VISIBLE);
                voucherCountView.setBackgroundResource(DrawableRes.badge_bg);
            } else {
                voucherCountView.setVisibility(View.INVISIBLE);
            }

            // An empty tip hides the voucher strip. Otherwise the tip is shown and the tap opens
            // the URL taken from this vipInfo.
            if (voucherLayout != null && TextUtils.isEmpty(vipInfo.getVoucherTip())) {
                voucherLayout.setVisibility(View.INVISIBLE);
            } else {
                TextView info = (TextView) voucherLayout.findViewById(IdRes.voucher_tip);
                voucherLayout.setVisibility(View.VISIBLE);
                info.setText(vipInfo.getVoucherTip());
                // The URL is captured now, so a tap opens this response's voucher URL even if
                // vipInfo is replaced later.
                final String url = vipInfo.getVoucherUrl();
                voucherLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null && !TextUtils.isEmpty(url)) {
                            listener.openUrl("", url, url);
                            EventTracker.onEvent(context, "B014");
                        }
                    }
                });
            }
        }
        if (cardCountView != null) {
            // Card counts over 99 are capped the same way: 150 shows "99+张".
            if (vipInfo.getCardCount() > 0) {
                String i = vipInfo.getCardCount() + "张";
                if (vipInfo.getCardCount() > 99) {
                    i = "99+张";
                }
                cardCountView.setText(i);
                cardCountView.setVisibility(View.VISIBLE);
                cardCountView.setBackgroundResource(DrawableRes.badge_bg);
            } else {
                cardCountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Requests VIP info for the user's account and token and queues it on the dispatcher. A
     * success updates the views and the saved copy; a failure only prints the error, so the views
     * keep showing the cached data.
     */
    public final void loadVipInfo() {
        String serverUrl =
                UrlBuilder.getVipInfoUrl(context, user.getAccountNo() + "", user.getToken());

        // 构造请求
        JsonRequest<VipInfoTO> request = new JsonRequest<VipInfoTO>(
                1, serverUrl,
                new Response.Listener<VipInfoTO>() {
                    @Override
                    public void onResponse(VipInfoTO vipInfo) {
                        applyVipInfo(vipInfo);
                    }

                    // The order matters: the field is stored first so tap handlers see the new
                    // data, then the VIP block and the grid badges are updated, and last the info
                    // is saved for the next onCreateView.
                    private void applyVipInfo(final VipInfoTO vipInfo) {
                        HomeFragment.this.vipInfo = vipInfo;
                        // 初始化VIP数据
                        bindVipInfo(vipInfo);
                        // 初始化VIP徽章
                        updateVipBadges(vipInfo);
                        MenuResolver.saveVipInfo(context, user, vipInfo);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged, so the views keep the cached data and nothing is
                        // retried.
                        error.printStackTrace();
                    }
                }

                , null,
                VipInfoTO.class);
        RequestDispatcher.enqueue(context, request);
    }

    /**
     * Builds the icon name from the VIP type and level: type 1 at level 3 gives "dcn_vip3", any
     * other type gives "dcn_svip3". When the lookup gives 0 the current image is kept.
     */
    private void setVipIcon(int vip, ImageView iv) {
        String vipIconPrefix = isVip() ? "dcn_vip" : "dcn_svip";
        String vipIconStr = vipIconPrefix + vip;
        int vipIconId = ResourceUtil.getDrawableId(context, vipIconStr);
        if (vipIconId != 0) {
            iv.setImageResource(vipIconId);
        }
    }

    /**
     * Only a non-null user with VIP type 1 counts.
     */
    private boolean isVip() {
        return user != null && user.getVipType() == 1;
    }

    /**
     * Records the tap, shows the loading indicator, then sends the sign-in request. On error the
     * indicator is hidden so it does not stay on screen.
     */
    void sign() {
        EventTracker.onEvent(context, "B001");
        String signUrl = UrlBuilder.getSignUrl(context, user.getToken());
        showLoading();
        // Only a result with code 2000 marks the user as signed (SignResponseListener).
        JsonRequest<SignResult> request = new JsonRequest<SignResult>(
                1, signUrl,
                new SignResponseListener(this), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                HomeFragment.this.hideLoading();
            }
        }, null, SignResult.class);
        RequestDispatcher.enqueue(context, request);
    }


    /**
     * 显示签到结果
     */
    public final void showSignResult(final SignResult result) {
        final HintDialog dialog = new HintDialog(getActivity());
        dialog.setTitleText(getString(StringRes.sign_dialog_title));

        // The message highlights the day count together with the following "天". "您已连续签到" is 6
        // characters long, so for 12 days the span runs from 6 to 6 + 2 + 1 = 9 and covers "12天".
        TextView view = dialog.getMessageView();
        String resStr = result.getContinuousDays() + "";
        SpannableStringBuilder ssb = new SpannableStringBuilder("您已连续签到" + resStr + "天,继续加油吧");
        int s = 6;
        int e = 6 + resStr.length() + 1;
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.sign_days_highlight)), s, e,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        view.setText(ssb);

        // When the database holds an ad for this trigger point, the dialog shows the ad image and
        // actions instead of the result's own image and link.
        final AdvTO ad = DatabaseUtil.getInstance(context).getAdByTriggerPoint(64);
        if (ad != null) {
            // 加载图片，并且处理图片点击事件
            dialog.loadImage(ad.getImageUrl(), DrawableRes.default_sign_ad);

            // An ad with a positive game id opens that game from both the button and the image.
            // Any other ad opens its link.
            if (ad.getGameId() > 0) {
                dialog.setButton(getResources().getString(StringRes.sign_ad_game_button),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActionLauncher.openGame(context, listener, ad.getGameId(), ad.getId());
                            }
                        });
                dialog.getImageView().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActionLauncher.openGame(context, listener, ad.getGameId(), ad.getId());
                    }
                });
            } else {
                dialog.setButton(getResources().getString(StringRes.view_details),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Only the button records the ad id and dismisses the dialog. A
                                // tap on the image opens the link directly.
                                EventTracker.onEventValue(context, "KA", ad.getId() + "");
                                dialog.dismiss();
                                LinkOpener.open(context, ad.getLinkUrl(), ad.getLinkType());
                            }
                        });
                dialog.getImageView().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 点击图片
                        LinkOpener.open(context, ad.getLinkUrl(), ad.getLinkType());
                    }
                });
            }

        } else {
            // 设置图片
            String signRes = result.getImageUrl();
            // A result without an image URL shows the default sign image; otherwise the image is
            // loaded with that default as placeholder.
            if (signRes == null) {
                dialog.setDefaultImage(DrawableRes.default_sign_image);
            } else {
                dialog.loadImage(signRes, DrawableRes.default_sign_image);
            }

            // 处理按钮点击事件
            if (result.getLinkType() == null && result.getLinkUrl() == null) {
                // Only when both the link type and the link URL are null does the button open the
                // VIP info URL. Otherwise it opens the result's link.
                dialog.setButton(getResources().getString(StringRes.sign_default_button), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        String url = UrlBuilder.getVipInfoUrl(context, user.getAccountNo(),
                                user.getToken());
                        if (listener != null) {
                            listener.openUrl("", url, url);
                        }
                    }
                });
            } else {
                dialog.setButton(getResources().getString(StringRes.view_details), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        LinkOpener.open(context, result.getLinkUrl(), result.getLinkType());
                    }
                });
            }
        }
        // Closing dismisses the dialog without any other action.
        dialog.setOnCloseListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Shown under the tag "SignHint".
        showDialog(dialog, "SignHint", null);
    }


    /**
     * 绘制菜单
     */
    private final class MenuAdapter extends BaseAdapter {

        /**
         * This context shadows the fragment's own context field inside the adapter.
         */
        Context context;
        LayoutInflater inflater;
        private Resources resources;

        /**
         * Caches the inflater and resources for the given context.
         */
        public MenuAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            resources = context.getResources();
        }

        /**
         * The count follows menuList directly, 0 when it is null.
         */
        @Override
        public int getCount() {
            if (menuList != null) {
                return menuList.size();
            }
            return 0;
        }

        /**
         * Always null; items are read from menuList by position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view gets its icon sized 32dp high and menuItemWidth wide, its label set to the
         * same width, and the holder saved as its tag. A reused view takes the holder from its tag
         * and reloads only the icon and label. Labels over five characters are cut to five, so
         * "ABCDEFG" becomes "ABCDE".
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(LayoutIds.menu_item, parent,
                        false);
                holder.icon = (NetworkImageView) view.findViewById(IdRes.menu_icon);
                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.height = Util.dip2px(context, 32);
                lp.width = menuItemWidth;
                holder.icon.setLayoutParams(lp);
                ImageLoader.loadImage(context, holder.icon,
                        menuList.get(position).getIconUrl(), DrawableRes.default_menu_icon, false);
                holder.label = (TextView) view.findViewById(IdRes.menu_label);
                ViewGroup.LayoutParams lp1 = holder.label.getLayoutParams();
                lp1.width = menuItemWidth;
                lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.label.setLayoutParams(lp1);
                String labelText = menuList.get(position).getName();
                if (labelText != null && labelText.length() > 5) {
                    labelText = labelText.substring(0, 5);
                }
                holder.label.setText(labelText);
            } else {
                holder = (ViewHolder) convertView.getTag();
                ImageLoader.loadImage(context, holder.icon,
                        menuList.get(position).getIconUrl(), DrawableRes.default_menu_icon, false);
                String labelText = menuList.get(position).getName();
                if (labelText != null && labelText.length() > 5) {
                    labelText = labelText.substring(0, 5);
                }
                holder.label.setText(labelText);
            }
            view.setTag(holder);
            return view;
        }


    }

    /**
     * Holds the icon and label of one menu item so a reused view skips the lookups.
     */
    static final class ViewHolder {
        NetworkImageView icon;
        TextView label;
    }
    /**
     * Created with the fragment; onResume registers it and onStop unregisters it.
     */
    private MessageReceiver messageCounter = new MessageReceiver();
}
