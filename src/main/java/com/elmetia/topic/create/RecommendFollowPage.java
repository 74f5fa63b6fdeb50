/*
 * Fetches recommended users from TopicApi and shows them in a horizontal list built by PageUtils,
 * then keeps that list in sync with FollowListManager.followIds. loadUsers replaces users on each
 * successful response and may post notification 2030. removeFollowedUsers drops followed entries
 * and refetches when none remain. The 2028 observer is added in loadMessages and removed in
 * onPause, while 2033 and 4002 trigger reloads that post nothing.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.user.FollowListManager;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecommendFollowPage extends BaseListPage {

	/* arguments */
	public UserInfo2 mode;
	public boolean isMyProfile;
	public boolean hideTips;
	/**
	 * Selects which notification reportBackController posts: 1 gives 2032, 2 gives 2031, and any
	 * other value posts none.
	 */
	public int backController;
	public boolean hasPullRefresh;
	public boolean disablePv;

	/* member */
	public ArrayList<JsonParsable> users = new ArrayList<JsonParsable>();
	public PullRefreshView pullRefreshView;
	public LinearLayout recommendList;

	public RecommendFollowPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		super.setHost(ActivityStarter.getMainNavigator());

		if (params != null) {
			mode = (UserInfo2) params.get("mode");
		}

		if (intent != null) {
			isMyProfile = intent
					.getBooleanExtra("is_myprofile", false);
			hideTips = intent.getBooleanExtra("hide_tips", false);
			backController = intent
					.getIntExtra("backController", 0);
			hasPullRefresh = intent.getBooleanExtra("has_pullrefresh", true);
			disablePv = intent.getBooleanExtra("disable_pv", false);
		}

		// try to use login user
		if (this.mode == null && isMyProfile) {
			this.mode = LoginManager.getLoginUser();
		}
	}

	@Override
	public void loadData() {
		loadUsers(true);
	}

	@Override
	public void configurePage(BasePage.PageConfig cfg) {
		super.configurePage(cfg);

		// hasPullRefresh defaults to true and picks the no-following layout; false picks the
		// standalone recommend layout.
		cfg.layoutResId = hasPullRefresh ? R.layout.kryptanium_adapter_item_nofollowing
				: R.layout.kryptanium_recommend_follow;
		cfg.pageId = "recommended_users";
		cfg.skipPageView = disablePv;
		cfg.eventIds = new int[] { 2033, 4000, 4002 };

	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		pullRefreshView = (PullRefreshView) contentView
				.findViewById(R.id.kryptanium_pull_refresh_viewgroup);

		loadData();

		// The tips view is hidden only on request; otherwise its visibility comes from the layout.
		if (hideTips) {
			View tips = contentView.findViewById(R.id.kt_tips);
			tips.setVisibility(View.GONE);
		}

	}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		// Posts the back-controller notification after the base class has scheduled the next page.
		reportBackController();
	}

	private void reportBackController() {
		switch (backController) {
		case 1:
			NotificationCenter
					.postNotificationWithId(2032);
			break;
		case 2:
			NotificationCenter
					.postNotificationWithId(2031);
			break;
		}
	}

	public void loadUsers(final boolean notifyChange) {
		super.showLoading();
		RequestManager.RequestOptions requestOptions = null;
		super.addRequestTag(
				TopicApi.listRecommendedUsers(requestOptions, new RequestListenerAdapter() {
					@Override
					public void onResult(Request caller, boolean success,
							Object response, Object payload) {
						// Responses that arrive after the page is destroyed are dropped.
						if (isDestroyed()) {
							return;
						}

						hideLoading();

						if (getPullRefreshView() != null) {
							getPullRefreshView().finishRefresh();
						}

						if (success) {
							Paginator results = (Paginator) response;
							// The old list is cleared on any success, so a null or empty result
							// leaves no users.
							if (users != null) {
								users.clear();
							}
							if (results != null) {
								users.addAll(results.getItems());
								showUsers(users);
								if (notifyChange) {
									// Tells listeners whether anything was recommended: firstInt
									// is 1 for a non-empty page and 0 for an empty one. This is
									// skipped for reloads triggered by 2033 and 4002.
									Notification notification = new Notification(2030);
									notification.firstInt = results.items
											.isEmpty() ? 0 : 1;
									NotificationCenter
											.postNotification(notification);
								}

							}
							show();
						} else {
							// On failure the whole page is hidden.
							hide();
						}
					}

				}));
	}

	public void showUsers(ArrayList<JsonParsable> users) {
		View rootView = this.rootView;
		if (rootView != null) {
			// Visibility is decided by the field this.users rather than the parameter; every call
			// in this class passes that same list.
			if (this.users != null && this.users.size() > 0) {
				View hotView = rootView
						.findViewById(R.id.kryptanium_hot_highest_growth_players_sv);
				if (hotView != null) {
					hotView.setVisibility(View.VISIBLE);
				}
				recommendList = (LinearLayout) this.rootView.findViewById(R.id.kt_gallery);
				PageUtils.bindHotPlayersNoSource(
						SdkCore.getCurrentContext(), hotView, recommendList, this, users);
			} else {
				View hotView = rootView
						.findViewById(R.id.kryptanium_hot_highest_growth_players_sv);
				if (hotView != null) {
					hotView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		removeFollowedUsers();

		NotificationCenter.addObserver(this, 2028);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		NotificationCenter.removeObserver(this, 2028);
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		switch (notification.notificationId) {
		case 2028:
			AppUtils.showToastById(R.string.kt_follow_success);
			removeFollowedUsers();
			break;
		case 2033:
		case 4002:
			loadUsers(false);
			break;
		case 4000:
			reportBackController();
			break;

		}
	}

	/** remove already followed user */
	public void removeFollowedUsers() {
		// Does nothing until the list view exists.
		if (this.users != null && this.recommendList != null) {
			Map<View, JsonParsable> removeMap = Collections
					.synchronizedMap(new HashMap<View, JsonParsable>());
			// Each user whose id is in followIds is paired with the child view at the same index,
			// e.g. users [A, B, C] with B followed pairs child 1 with B. Removal happens
			// afterwards, so indices stay valid during the scan.
			for (int i = 0; i < this.users.size(); i++) {
				boolean isMatch = false;
				for (String id : FollowListManager.followIds) {
					if ((((UserInfo2) this.users.get(i)).userId.equals(id))) {
						isMatch = true;
						break;
					}
				}
				if (isMatch) {
					removeMap.put(recommendList.getChildAt(i),
							this.users.get(i));
				}
			}
			for (Map.Entry<View, JsonParsable> entry : removeMap.entrySet()) {
				this.users.remove(entry.getValue());
				this.recommendList.removeView(entry.getKey());
			}
			// When every shown user has been followed, it fetches a fresh set and announces it
			// with 2030.
			if (this.users.size() == 0) {
				loadUsers(true);
			}
		}
	}
}
