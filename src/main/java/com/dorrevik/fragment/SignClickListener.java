/*
 * Handles the sign button: until today's sign-in succeeds it calls sign() on the home fragment;
 * once signedToday is set, it logs event B001 and opens the sign page URL built from the user's
 * key and mode.
 */
package com.dorrevik.fragment;

import android.view.View;

import com.dorrevik.data.UrlBuilder;
import com.dorrevik.util.EventTracker;

final class SignClickListener implements View.OnClickListener {
	private final HomeFragment homeFragment;

	SignClickListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public final void onClick(View v) {
		if (!homeFragment.signedToday) {
			homeFragment.sign();
		} else {
			// 打开签到页面
			// UrlBuilder拼装签到页面
			EventTracker.onEvent(homeFragment.context, "B001");
			String url = UrlBuilder.build(homeFragment.context,
					homeFragment.user.getKey(), homeFragment.user.getMode());
			homeFragment.listener.openUrl("", url, "");
		}
	}
}
