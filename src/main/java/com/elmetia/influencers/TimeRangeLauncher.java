/*
 * Opens the time-range ranking: onStart wraps the page source in an Intent and passes a new
 * TimeRangePage to the inherited show.
 */
package com.elmetia.influencers;

import android.content.Intent;

import com.elmetia.context.SdkCore;
import com.elmetia.i.page.AbstractLifecycle;
import com.elmetia.widget.FlipperController;

/**
 * 时间范围排行榜
 */
public class TimeRangeLauncher extends AbstractLifecycle {
	public TimeRangeLauncher(FlipperController controller) {
		super(controller);
	}

	@Override
	public void onStart(String pageSource) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", pageSource);
		// pageSource travels in the Intent so that TimeRangePage can later read it back through
		// getPageSource.
		super.show(new TimeRangePage(SdkCore.getCurrentContext(), intent, null), null, null);
	}
}
