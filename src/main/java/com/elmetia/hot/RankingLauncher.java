/*
 * Opens the ranking page: onStart packs the page source into an Intent and hands a new HotPage to
 * the inherited show for display.
 */
package com.elmetia.hot;

import android.content.Intent;

import com.elmetia.context.SdkCore;
import com.elmetia.i.page.AbstractLifecycle;
import com.elmetia.widget.FlipperController;

/**
 * 排行榜启动
 */
public class RankingLauncher extends AbstractLifecycle {
	public RankingLauncher(FlipperController controller) {
		super(controller);
	}

	@Override
	public void onStart(String pageSource) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", pageSource);
		// The page is built on the SDK's current context, not on the controller, and gets no data
		// map.
		super.show(new HotPage(SdkCore.getCurrentContext(), intent, null), null, null);
	}
}
