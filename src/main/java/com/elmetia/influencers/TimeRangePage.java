/*
 * Shows a two-tab ranking page, "today" and "all time", that shares one title. The constructor
 * builds the tab list. onViewCreated selects the first tab and shows the page. createPage builds
 * an InfluencersPage for each tab, and the tab id becomes the influence_type extra.
 */
package com.elmetia.influencers;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.i.page.TabAdapter;
import com.elmetia.i.page.TabPage;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 时间范围排行榜展示
 */
public class TimeRangePage extends TabPage {
	public TimeRangePage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);

		// Tab ids 0 and 1 are the values that createPage switches on, so a new tab needs a
		// matching case there.
		tabItems = new ArrayList<TabAdapter.TabItem>(2);
		TabAdapter.TabItem today = new TabAdapter.TabItem(0, context.getString(R.string.kt_today), 0);
		tabItems.add(today);
		TabAdapter.TabItem allTime = new TabAdapter.TabItem(1, context.getString(R.string.kt_all_time), 0);
		tabItems.add(allTime);

		// Set only after the tab list exists, so the base class already sees the finished tabs
		// when it reads this flag.
		selectionLocked = true;
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);

		// Selects "today" first, which leads the base page to request its content through
		// createPage.
		tabView.setSelection(0);
		super.show();
	}

	@Override
	public void configurePage(BasePage.PageConfig c) {
		super.configurePage(c);

		c.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		c.titleBarConfig.title = this.context.getString(R.string.kt_all_players);
	}

	@Override
	public BasePage createPage(final TabAdapter.TabItem tab) {
		Intent intent;
		InfluencersPage page = null;
		// Any id other than 0 or 1 falls through, and null is returned. Each case copies this
		// page's source into the child Intent so the child reports the same origin.
		switch (tab.id) {
		case 0:
			intent = new Intent();
			intent.putExtra("influence_type", 0);
			intent.putExtra("pageSource", super.getPageSource());
			page = new InfluencersPage(this.context, intent, null);
			break;
		case 1:
			intent = new Intent();
			intent.putExtra("influence_type", 1);
			intent.putExtra("pageSource", super.getPageSource());
			page = new InfluencersPage(this.context, intent, null);
			break;
		}
		return page;
	}

	@Override
	public boolean usesFrameStyle() {
		return true;
	}
}
