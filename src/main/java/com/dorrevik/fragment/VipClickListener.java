/*
 * Opens the VIP screen from the home fragment. After ignoring fast repeat taps, it resolves VIP
 * info for the current user and stops if there is none. Otherwise it starts SdkActivity at
 * position 19 with the fragment's menu and content theme, without a transition animation.
 */
package com.dorrevik.fragment;

import android.content.Intent;
import android.view.View;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

final class VipClickListener implements View.OnClickListener {
	private final HomeFragment homeFragment;

	VipClickListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public final void onClick(View v) {
		if (Util.isFastDoubleClick()) {
			return;
		}
		// 获取需要展示的配置信息
		homeFragment.vipInfo = MenuResolver.getVipInfo(
				homeFragment.getHostContext(), homeFragment.user);
		// The result is stored on the fragment before this check, so a null result also clears any
		// earlier value.
		if (homeFragment.vipInfo == null) {
			return;
		}

		// 启动activity
		final Class<?> activityClass = SdkActivity.class;

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("KEY_POSITION", 19);
		intent.putExtra("menu", homeFragment.menu);
		intent.putExtra("KEY_THEME", ResourceIds.StyleRes.dcn_content);
		intent.setClass(homeFragment.context, activityClass);
		homeFragment.context.startActivity(intent);
		homeFragment.getActivity().overridePendingTransition(0, 0);

		// 点击vip中心及可升级VIP
		if (homeFragment.user.getStatus() != 1) {
			EventTracker.onEvent(homeFragment.context, "VIP001");
		} else {
			// 尊享VIP
			EventTracker.onEvent(homeFragment.context, "VIP002");
		}
	}

}
