/*
 * Hosts a flipper that shows either the list of followed topics or a recommendation page. loadFeed
 * asks the server for one followed topic only to learn whether any exist, then showPage picks
 * which child to show. Each child is created only once per initialize cycle. After that, showPage
 * posts notification 2034 or 2033 to the existing child instead of building a new one. The feed is
 * reloaded on notification 2031 and from scheduleNext.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.elmetia.login.LoginManager;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.FlipperController;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowPage extends BasePage {
	public FlipperController pageController;
	/**
	 * Set once the recommendation child exists; from then on showPage posts 2033 instead of
	 * creating another.
	 */
	private boolean fallbackShown = false;
	/**
	 * Set once the FollowingPage child exists; from then on showPage posts 2034 instead of
	 * creating another.
	 */
	private boolean recommendShown = false;
	private boolean showRecommend;
	/**
	 * When true, onViewCreated fetches the feed before choosing a child; otherwise it chooses at
	 * once with a null list.
	 */
	private boolean refreshOnResume;

	public FollowPage(Context context, Intent launchParams, HashMap<String, Object> params) {
		super(context, launchParams, params);
		if (launchParams != null) {
			showRecommend = launchParams.getBooleanExtra("isShowRecommend", false);
			refreshOnResume = launchParams.getBooleanExtra("refreshlist", false);
		}

	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_mine_follow;
		pageConfig.skipLifecycle = true;
		pageConfig.eventIds = new int[] { 2031 };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		pageController = new FlipperController(context, (ViewFlipper) view.findViewById(R.id.kt_subcontroller));
		super.attachController(pageController);

		if (refreshOnResume) {
			loadFeed();
		} else {
			showPage((ArrayList<JsonParsable>) null);
		}

	}

	private void showPage(ArrayList<JsonParsable> list) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", super.getPageSource());
		HashMap<String, Object> params = new HashMap<String, Object>();
		// A null list counts as not empty. For example, a logged-in user with showRecommend false
		// and no fetched list still gets the following page.
		boolean isEmpty = list == null ? false : list.isEmpty();
		// logged-in users with followed topics see the following list, everyone else the recommendations
		if (LoginManager.isLoggedIn() && !showRecommend && !isEmpty) {
			if (recommendShown) {
				NotificationCenter.postNotificationWithId(2034);
			} else {
				FollowingPage followingPage = new FollowingPage(context, intent, params);
				pageController.showPage(context, followingPage, null, null);
				recommendShown = true;
			}
		} else {
			if (fallbackShown) {
				NotificationCenter.postNotificationWithId(2033);
			} else {
				intent.putExtra("backController", 2);
				RecommendFollowPage recommend = new RecommendFollowPage(context, intent, params);
				pageController.showPage(context, recommend, null, null);
				fallbackShown = true;
			}
		}

	}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		loadFeed();
	}

	public void loadFeed() {
		if (LoginManager.isLoggedIn()) {
			// Cursor 0 and page size 1 fetch at most one topic, which is enough to tell empty from
			// non-empty.
			TopicApi.listFollowedTopics(0, 1, new RequestListenerAdapter() {

				@Override
				public void onResult(Request request, boolean succ, Object result, Object oriContent) {
					// Once the page is destroyed the callback returns early and touches no views.
					if (isDestroyed()) {
						return;
					}
					hideLoading();
					if (succ) {
						Paginator list = (Paginator) result;
						if (list != null) {
							ArrayList<JsonParsable> uList = list.getItems();
							if (uList != null) {
								// An empty list leaves showRecommend unchanged, and showPage then
								// sees isEmpty as true and picks the recommendation page.
								if (!uList.isEmpty()) {
									showRecommend = false;
								}
								showPage(uList);
							}
						}
					} else {
						showPage((ArrayList<JsonParsable>) null);
					}
				}

			});
		} else {
			showPage((ArrayList<JsonParsable>) null);
		}

	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		if (notification.notificationId == 2031) {
			loadFeed();
		}
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Clearing both flags makes the next showPage build its child page again instead of only
		// posting a notification.
		this.recommendShown = false;
		this.fallbackShown = false;
	}

}
