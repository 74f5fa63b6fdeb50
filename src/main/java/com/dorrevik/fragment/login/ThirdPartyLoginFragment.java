/*
 * Shows a chooser of third-party login and registration entry points, using methods stored in the
 * local database and showing only the enabled ones. initViews loads both lists, binds six
 * clickable views to this listener, then calls refreshIcons. refreshIcons loads each enabled
 * method's icon by its numeric type, hides icons that have no enabled entry, and takes linkUrl
 * from the type-4 login entry. onClick logs a tracking event and then switches the host's page,
 * starts host.qqPage.login, or opens SdkActivity on linkUrl. setMode sets the three registration
 * icons' visibility and then reruns refreshIcons.
 */
package com.dorrevik.fragment.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.to.ThirdLoginTO;
import com.dorrevik.data.to.ThirdRegistTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

import java.util.List;

/**
 * 显示第三方登录方式(qq、微信、微博、快速登录、帐号登录、邮件登录)选择页面。
 */
public final class ThirdPartyLoginFragment extends FormPage implements
        View.OnClickListener {

    /**
     * 隐藏 iconTypeOne，显示另外两个图标。
     */
    public static final int MODE_HIDE_ONE = 0;

    /**
     * 隐藏 iconTypeTwo，显示另外两个图标。
     */
    public static final int MODE_HIDE_TWO = 2;

    /**
     * 隐藏 iconTypeThree，显示另外两个图标。
     */
    public static final int MODE_HIDE_THREE = 1;

    /**
     * Filled once in initViews and read by refreshIcons, so refreshIcons must not run before
     * initViews.
     */
    private List<ThirdLoginTO> loginTOs;
    private NetworkImageView iconLoginTypeThree;
    private NetworkImageView iconLoginTypeFour;
    private List<ThirdRegistTO> registTOs;
    private TextView actionText;
    private NetworkImageView iconTypeOne;
    private NetworkImageView iconTypeTwo;
    private NetworkImageView iconTypeThree;
    /**
     * Set only by refreshIcons from an enabled type-4 login entry and otherwise stays null, so the
     * login_icon_four click returns without opening anything.
     */
    private String linkUrl;

    public ThirdPartyLoginFragment(LoginFragment host, View rootView) {
        super(host, rootView);
    }

    @Override
    protected final void initViews() {
        // 从数据库取出的第三方登录和注册方式。
        DatabaseUtil db = DatabaseUtil.getInstance(context);
        // Both lists are loaded before any view lookup because refreshIcons, called at the end,
        // reads them.
        registTOs = db.getThirdRegists();
        loginTOs = db.getThirdLogins();
        iconTypeTwo = (NetworkImageView) rootView
                .findViewById(ResourceIds.IdRes.regist_icon_two);
        iconTypeTwo.setOnClickListener(this);
        iconTypeOne = (NetworkImageView) rootView
                .findViewById(ResourceIds.IdRes.regist_icon_one);
        iconTypeOne.setOnClickListener(this);
        iconTypeThree = (NetworkImageView) rootView
                .findViewById(ResourceIds.IdRes.regist_icon_three);
        iconTypeThree.setOnClickListener(this);
        actionText = (TextView) rootView.findViewById(ResourceIds.IdRes.action_text);
        actionText.setOnClickListener(this);
        iconLoginTypeThree = (NetworkImageView) rootView
                .findViewById(ResourceIds.IdRes.login_icon_three);
        iconLoginTypeThree.setOnClickListener(this);
        iconLoginTypeFour = (NetworkImageView) rootView
                .findViewById(ResourceIds.IdRes.login_icon_four);
        iconLoginTypeFour.setOnClickListener(this);

        // Runs last because it needs both lists and every icon field assigned above.
        refreshIcons();
    }

    @Override
    public final void onClick(View v) {
        // Each branch matches one of the six IDs wired in initViews, and any other view does
        // nothing.
        int id = v.getId();
        if (id == ResourceIds.IdRes.regist_icon_one) {// 快速登录
            // 渠道统计
            EventTracker.onEvent(context, "C004");
            host.switchPage(host.quickLoginPage);
        } else if (id == ResourceIds.IdRes.regist_icon_three) {// 邮件登录
            // 渠道统计
            EventTracker.onEvent(context, "D001");
            host.switchPage(host.emailPage);
        } else if (id == ResourceIds.IdRes.regist_icon_two) {
            // 渠道统计
            EventTracker.onEvent(context, "C008");
            host.switchPage(host.usernamePage);
        } else if (id == ResourceIds.IdRes.action_text) {// 帐号登录
            // 渠道统计
            EventTracker.onEvent(context, "D003");
            host.switchPage(host.accountPage);
        } else if (id == ResourceIds.IdRes.login_icon_three) {
            // 渠道统计
            EventTracker.onEvent(context, "C002");
            // Delegates straight to the QQ page's login without changing the current page, unlike
            // the branches above.
            host.qqPage.login();
        } else if (id == ResourceIds.IdRes.login_icon_four) {
            // 渠道统计
            EventTracker.onEvent(context, "C003");
            // The tracking event is logged before this network check, so it counts taps even when
            // there is no connection and nothing opens.
            if (!Util.checkNet(host.getActivity())) {
                return;
            }
            if(TextUtils.isEmpty(linkUrl)){
                return;
            }
            Intent intent = new Intent(host.getActivity(), SdkActivity.class);
            intent.putExtra("KEY_LINK", linkUrl);
            intent.putExtra("KEY_POSITION", 10);
            intent.putExtra("KEY_THEME",
                    ResourceIds.StyleRes.dcn_content);
            // The result is delivered to the host under request code 1003, not to this class.
            host.startActivityForResult(intent, 1003);
        }
    }

    private void openLinkPage() {
        if (!Util.checkNet(host.getActivity())) {
            return;
        }
        if(TextUtils.isEmpty(linkUrl)){
            return;
        }
        Intent intent = new Intent(host.getActivity(), SdkActivity.class);
        intent.putExtra("KEY_LINK", linkUrl);
        intent.putExtra("KEY_POSITION", 10);
        intent.putExtra("KEY_THEME", ResourceIds.StyleRes.dcn_content);
        host.startActivityForResult(intent, 1003);
    }

    /**
     * Registration types 1, 2 and 3 feed iconTypeOne, iconTypeTwo and iconTypeThree, and login
     * types 3 and 4 feed iconLoginTypeThree and iconLoginTypeFour. Disabled entries and other
     * types are skipped, and each load passes a local drawable as the fallback image.
     */
    private void refreshIcons() {
        boolean qq = false;
        boolean wx = false;
        // Example: an enabled type 2 and a disabled type 3 leave wx true and qq false, so
        // iconTypeTwo gets its image and iconTypeThree goes GONE. iconTypeOne is never hidden
        // here, even with no enabled type-1 entry.
        for (int i = 0; i < registTOs.size(); i++) {
            if (1 == registTOs.get(i).getType()
                    && registTOs.get(i).isEnabled()) {
                ImageLoader.loadImage(context, iconTypeOne, registTOs.get(i)
                        .getIconUrl(), ResourceIds.DrawableRes.dcn_login_phone,
                        false);
            } else if (2 == registTOs.get(i).getType()
                    && registTOs.get(i).isEnabled()) {
                wx = true;
                ImageLoader.loadImage(context, iconTypeTwo, registTOs.get(i)
                        .getIconUrl(), ResourceIds.DrawableRes.dcn_register_name,
                        false);
            } else if (3 == registTOs.get(i).getType()
                    && registTOs.get(i).isEnabled()) {
                qq = true;
                ImageLoader.loadImage(context, iconTypeThree, registTOs.get(i)
                        .getIconUrl(), ResourceIds.DrawableRes.dcn_register_email,
                        false);
            }
        }
        // This only hides and never sets VISIBLE, so an icon hidden here stays gone on later calls
        // unless setMode shows it first.
        if (!wx) {
            iconTypeTwo.setVisibility(View.GONE);
        }
        if (!qq) {
            iconTypeThree.setVisibility(View.GONE);
        }

        boolean wb = false;
        boolean wc = false;
        for (int i = 0; i < loginTOs.size(); i++) {
            if (3 == loginTOs.get(i).getType() && loginTOs.get(i).isEnabled()) {
                wb = true;
                ImageLoader.loadImage(context, iconLoginTypeThree, loginTOs
                        .get(i).getIconUrl(), ResourceIds.DrawableRes.dcn_login_qq,
                        false);

            } else if (4 == loginTOs.get(i).getType()
                    && loginTOs.get(i).isEnabled()) {
                wc = true;
                ImageLoader.loadImage(context, iconLoginTypeFour, loginTOs
                        .get(i).getIconUrl(), ResourceIds.DrawableRes.dcn_login_weibo,
                        false);
                // If several enabled type-4 entries exist, the last one in list order sets both
                // the icon and linkUrl.
                linkUrl = UrlBuilder.buildUrl(loginTOs.get(i).getLinkUrl());
            }
        }
        if (!wb) {
            iconLoginTypeThree.setVisibility(View.GONE);
        }
        if (!wc) {
            iconLoginTypeFour.setVisibility(View.GONE);
        }
    }

    /**
     * 根据给出的模式确定隐藏哪些方式。
     * 
     * @param type MODE_HIDE_ONE、MODE_HIDE_TWO 或 MODE_HIDE_THREE
     */
    public final void setMode(int type) {
        // The constants map 0 to iconTypeOne, 1 to iconTypeThree and 2 to iconTypeTwo; for
        // example, setMode(MODE_HIDE_THREE), which is 1, hides iconTypeThree. Any other value
        // changes nothing before the refresh.
        switch (type) {
            case MODE_HIDE_ONE:
            iconTypeOne.setVisibility(View.GONE);
            iconTypeThree.setVisibility(View.VISIBLE);
            iconTypeTwo.setVisibility(View.VISIBLE);
            break;
            case MODE_HIDE_THREE:
            iconTypeOne.setVisibility(View.VISIBLE);
            iconTypeThree.setVisibility(View.GONE);
            iconTypeTwo.setVisibility(View.VISIBLE);
            break;
            case MODE_HIDE_TWO:
            iconTypeOne.setVisibility(View.VISIBLE);
            iconTypeThree.setVisibility(View.VISIBLE);
            iconTypeTwo.setVisibility(View.GONE);
            break;
        }
        // Because refreshIcons runs after the switch, iconTypeTwo or iconTypeThree made VISIBLE
        // here is hidden again when no enabled registration of its type exists, while iconTypeOne
        // keeps the state set above.
        refreshIcons();
    }
}
