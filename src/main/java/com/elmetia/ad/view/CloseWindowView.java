/*
 * A dialog page that shows the ad for the ad_close_window promotion position. initialize refreshes
 * that position, createLayout builds the view from its first unit and reports an impression, and
 * onViewCreated starts a countdown when the position has a duration strategy with positive millis.
 * configurePage subscribes to notification 200, and onNotification dismisses the dialog when it
 * arrives.
 */
package com.elmetia.ad.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ads.Strategy;
import com.elmetia.common.InterstitialAds;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class CloseWindowView extends BasePage {

	public CloseWindowView(Context context, Intent intent,
			HashMap<String, Object> savedActivityState) {
		super(context, intent, savedActivityState);
	}

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);

		super.show();

		PromoteManager pm = PromotionManager
				.getPosition("ad_close_window");
		pm.applyStrategies();
		Strategy.DurationStrategy duration = (Strategy.DurationStrategy) pm
				.findStrategy(Strategy.DurationStrategy.class);
		// The countdown drives the kt_countdown text and the kt_close view, both found in the
		// dialog window's decor view, after the page has been shown.
		if (duration != null && duration.millis > 0) {
			View decorView = ActivityStarter.getDialog().getWindow()
					.getDecorView();
			if (decorView != null) {
				TextView cdText = (TextView) decorView
						.findViewById(R.id.kt_countdown);
				View cdClose = decorView.findViewById(R.id.kt_close);

				InterstitialAds.startCountdown(duration, cdText, cdClose);
			}
		}
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);

		// Both this method and initialize paint the window background and the title bar; this one
		// uses the dark ad colour. The title bar background must be a GradientDrawable, or the
		// cast throws.
		ActivityStarter.setBackgroundColor(context.getResources().getColor(
				R.color.kt_ad_bg_dark));

		((GradientDrawable) getTitleBar().getBackground())
				.setColor(context.getResources().getColor(
						R.color.kt_ad_bg_dark));
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);

		pageConfig.hideCloseButton = false;
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.hasLeftButton = true;
		// Event 200 is the id that onNotification treats as a dismiss.
		pageConfig.eventIds = new int[] { 200 };
	}

	@Override
	public View createLayout(Context context) {
		View view = null;
		PromoteManager pm = PromotionManager
				.getPosition("ad_close_window");
		// Returns null when the position or its first unit is missing. The impression is reported
		// before the view is built.
		if (pm != null) {
			PromoteUnit pu = pm.getFirstUnit();
			if (pu != null) {
				pu.reportImpression();
				view = pu.createView(context, null);
			}
		}
		return view;
	}

	@Override
	public void initialize(Context context) {
		ActivityStarter.setBackgroundColor(context.getResources().getColor(
				R.color.kt_theme_background));
		((GradientDrawable) getTitleBar().getBackground()).setColor(context
				.getResources().getColor(R.color.kt_theme_titlebar_background));

		PromoteManager pm = PromotionManager
				.getPosition("ad_close_window");
		if (pm != null) {
			// The position is refreshed before super.initialize runs.
			pm.refresh();
		}

		super.initialize(context);
	}

	@Override
	public void onNotification(Notification noti) {
		// After a dismiss, the notification still goes on to the base page.
		if (noti.notificationId == 200) {
			ActivityStarter.dismiss();
		}

		super.onNotification(noti);
	}
}
