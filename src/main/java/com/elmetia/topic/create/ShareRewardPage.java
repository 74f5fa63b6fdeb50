/*
 * Confirmation page for a claimed share reward: a fixed layout with a titled bar and one action
 * button that calls animateIn on the page.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ShareRewardPage extends BasePage {

	public ShareRewardPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(BasePage.PageConfig cfg) {
		super.configurePage(cfg);
		cfg.hideCloseButton = true;
		cfg.layoutResId = R.layout.kt_snsshare_reward_complete;
		cfg.pageId = "topicshare_reward_claimed";

		// Registers the action button so its taps reach onViewClick.
		cfg.clickIds = new int[] { R.id.kt_action, };

		TitleBarHelper.TitleBarConfig tbc = new TitleBarHelper.TitleBarConfig();
		cfg.titleBarConfig = tbc;
		tbc.title = context.getString(R.string.kt_reward);
		tbc.hasLeftButton = true;
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		// There is no data to load, so the page is shown as soon as its view exists.
		show();
	}

	@Override
	public void onViewClick(View v) {
		if (v.getId() == R.id.kt_action) {
			animateIn(context);
		}
	}

}
