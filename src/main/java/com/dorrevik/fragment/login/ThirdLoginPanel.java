/*
 * Shows the third-party login panel of a LoginFragment and routes its clicks. initViews reads the
 * login methods and registration entries from DatabaseUtil, wires four icons and two text links,
 * and refreshIcons loads each enabled method's icon by its type. Each click logs an EventTracker
 * event and then switches the host page, calls host.qqPage.login(), opens the type-4 link in
 * SdkActivity or opens the forgot-password page. switchMode swaps which of the first two icons is
 * visible and reloads the icons.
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
import com.dorrevik.fragment.WebPageLauncher;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds.DrawableRes;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.ResourceIds.StringRes;
import com.dorrevik.util.ResourceIds.StyleRes;
import com.dorrevik.util.Util;

import java.util.List;

/**
 * 第三方登录面板
 */
public final class ThirdLoginPanel extends FormPage implements View.OnClickListener {
	// 第三方登录的对象集合
	private List<ThirdLoginTO> thirdLoginList;

	// 各个登录方式显示的图标
	private NetworkImageView firstLoginIcon, secondLoginIcon, thirdLoginIcon, fourthLoginIcon;
	
	private TextView otherAccountLink;
	
	private TextView forgotPasswordView;

	// switchMode 使用的模式
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALT = 1;
	public static final int MODE_THIRD2 = 2;
	public static final int MODE_FOURTH = 3;

	private String linkUrl;

	public ThirdLoginPanel(LoginFragment host, View rootView) {
		super(host, rootView);
	}

	/**
	 * refreshIcons reads thirdLoginList and all four icon fields, so the list must be loaded and
	 * the views found before it runs.
	 */
	@Override
	protected void initViews() {
		// 获取第三方登录方式
		thirdLoginList = DatabaseUtil.getInstance(context).getThirdLogins();
		// 初始化UI
		secondLoginIcon = (NetworkImageView) rootView.findViewById(IdRes.loginIconSecond);
		secondLoginIcon.setOnClickListener(this);
		
		firstLoginIcon = (NetworkImageView) rootView.findViewById(IdRes.loginIconFirst);
		firstLoginIcon.setOnClickListener(this);
		
		fourthLoginIcon = (NetworkImageView) rootView.findViewById(IdRes.loginIconFourth);
		fourthLoginIcon.setOnClickListener(this);
		
		thirdLoginIcon = (NetworkImageView) rootView.findViewById(IdRes.loginIconThird);
		thirdLoginIcon.setOnClickListener(this);

		otherAccountLink = (TextView) rootView.findViewById(IdRes.otherAccountLink);
		otherAccountLink.setOnClickListener(this);
		
		forgotPasswordView = (TextView) rootView.findViewById(IdRes.forgotPassword);
		forgotPasswordView.setOnClickListener(this);
		
		// 加载图标
		refreshIcons();
		
		List<ThirdRegistTO> list = DatabaseUtil.getInstance(context).getThirdRegists();
		boolean showOtherRegLink = hasVisibleLogins(list);
		
		if (!showOtherRegLink) {
			otherAccountLink.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns false for a null or empty list and for a list holding just one type-1 entry. Any
	 * other list gives true, such as types 1 and 2, or a single type 3.
	 */
	private static boolean hasVisibleLogins(List<ThirdRegistTO> list) {
		if (null == list || 0 == list.size()) {
			return false;
		}
		
		if (1 == list.size()) {
			if (1 == list.get(0).getType()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * An entry counts only when it is enabled, and its type picks the icon. The first icon is
	 * never hidden here, while the second, third and fourth become GONE when no enabled entry of
	 * type 2, 3 or 4 exists. This method never makes an icon visible again. A later entry of the
	 * same type replaces the earlier image, and for type 4 the link too.
	 */
	private void refreshIcons() {
		boolean isDefaultShown = false, isThirdShown = false, isFourthShown = false;
		// 按照登录类型显示对应图标
		for (int i = 0; i < thirdLoginList.size(); i++) {
			if (1 == thirdLoginList.get(i).getType() && thirdLoginList.get(i).isEnabled()) {
				ImageLoader.loadImage(context, firstLoginIcon,
						thirdLoginList.get(i).getIconUrl(), DrawableRes.dcn_login_account, false);
			} else if (2 == thirdLoginList.get(i).getType() && thirdLoginList.get(i).isEnabled()) {
	            isDefaultShown = true;
				ImageLoader.loadImage(context, secondLoginIcon,
						thirdLoginList.get(i).getIconUrl(), DrawableRes.dcn_login_phone, false);
			} else if (3 == thirdLoginList.get(i).getType() && thirdLoginList.get(i).isEnabled()) {
	            isThirdShown = true;
				ImageLoader.loadImage(context, thirdLoginIcon, thirdLoginList.get(i)
						.getIconUrl(), DrawableRes.dcn_login_qq, false);
			} else if (4 == thirdLoginList.get(i).getType() && thirdLoginList.get(i).isEnabled()) {
            	isFourthShown = true;
                ImageLoader.loadImage(context, fourthLoginIcon, thirdLoginList.get(i)
                        .getIconUrl(), DrawableRes.dcn_login_weibo, false);
                // linkUrl stays unset unless an enabled type-4 entry exists, and both launch paths
                // below do nothing without it.
                linkUrl = UrlBuilder.buildUrl(thirdLoginList.get(i).getLinkParam());
            }
		}
		
		if (!isDefaultShown) {
		    secondLoginIcon.setVisibility(View.GONE);
		}
		
		if (!isThirdShown) {
		    thirdLoginIcon.setVisibility(View.GONE);
		}
		
		if (!isFourthShown) {
		    fourthLoginIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.otherAccountLink) {
	        EventTracker.onEvent(context, "C005");
			host.switchPage(host.emailPage);
		} else if (id == IdRes.loginIconThird) {
	        EventTracker.onEvent(context, "C002");
			host.qqPage.login();
		} else if (id == IdRes.loginIconFourth) {
	        EventTracker.onEvent(context, "C003");
            // Needs a network and a non-empty linkUrl. SdkActivity opens the link at position 10
            // with request code 1003, so the result returns to the host fragment's
            // onActivityResult.
            if (Util.checkNet(host.getActivity())) {
                if (!TextUtils.isEmpty(linkUrl)) {
                    Intent intent = new Intent(host.getActivity(), SdkActivity.class);
                    intent.putExtra("KEY_LINK", linkUrl);
                    intent.putExtra("KEY_POSITION", 10);
                    intent.putExtra("KEY_THEME",
                            StyleRes.dcn_content);
                    host.startActivityForResult(intent, 1003);
                }
            }
		} else if (id == IdRes.loginIconSecond) {
	        EventTracker.onEvent(context, "C004");
			host.switchPage(host.quickLoginPage);
		} else if (id == IdRes.loginIconFirst) {
	        EventTracker.onEvent(context, "C001");
			host.switchPage(host.accountPage);
		}
		// 忘记密码
		else if (id == IdRes.forgotPassword) {
	        EventTracker.onEvent(context, "C007");
	        String title = context.getResources().getString(StringRes.forgotPasswordTitle);
			// The page title comes from string resources, and the address is fixed here rather
			// than read from the login data.
			WebPageLauncher.open(context, "https://support.example/#/findPassWord?id=2&parentId=1", title);
		}
	}

	/**
	 * Makes the same launch as the fourth icon's click, returning quietly when there is no network
	 * or no linkUrl.
	 */
	private void openLinkPage() {
		if (!Util.checkNet(host.getActivity())) {
			return;
		}
		if (!TextUtils.isEmpty(linkUrl)) {
			Intent intent = new Intent(host.getActivity(), SdkActivity.class);
			intent.putExtra("KEY_LINK", linkUrl);
			intent.putExtra("KEY_POSITION", 10);
			intent.putExtra("KEY_THEME",
					StyleRes.dcn_content);
			host.startActivityForResult(intent, 1003);
		}
	}

	/**
	 * 切换模式
	 * 
	 * @param mode 显示模式
	 */
	public void switchMode(int mode) {
		// MODE_DEFAULT hides the first icon while keeping its space and shows the second, and
		// MODE_FOURTH does the reverse. MODE_ALT, MODE_THIRD2 and other values change neither
		// icon. Because refreshIcons runs afterwards, a second icon shown here goes back to GONE
		// when no enabled type-2 entry exists.
		switch (mode) {
		case MODE_DEFAULT:
			firstLoginIcon.setVisibility(View.INVISIBLE);
			secondLoginIcon.setVisibility(View.VISIBLE);
			break;
		case MODE_FOURTH:
		    firstLoginIcon.setVisibility(View.VISIBLE);
            secondLoginIcon.setVisibility(View.INVISIBLE);
		}
		refreshIcons();
	}
}
