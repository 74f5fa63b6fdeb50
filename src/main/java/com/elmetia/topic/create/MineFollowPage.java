/*
 * Loads the first page of users that a given user follows and shows the result inside a flipper. A
 * non-empty list, or any profile other than the user's own, shows a FollowingFragment. The user's
 * own empty list shows a RecommendFollowPage instead. Two flags record which page is already
 * pushed, so a reload posts notification 2035 or 2033 rather than pushing a duplicate.
 * Notifications 2032, and 2030 with firstInt 0, trigger the reload.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pages.FollowingFragment;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.FlipperController;

import java.util.ArrayList;
import java.util.HashMap;

public class MineFollowPage extends BasePage {
	public boolean isMyProfile;
	public boolean isFromFollowing;
	public UserInfo2 userInfo;
	public FlipperController subController;
	/**
	 * Never both true once a load succeeds: each branch of the result handler sets one flag and
	 * clears the other.
	 */
	private boolean showingFallbackList = false;
	private boolean showingProfileList = false;

	/**
	 * params must be non-null, because "mode" is read from it directly.
	 */
	public MineFollowPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		userInfo = (UserInfo2) params.get("mode");
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
		isFromFollowing = intent.getBooleanExtra("is_fromfollowing", false);
		if (userInfo == null) {
			if (isMyProfile) {
				userInfo = LoginManager.getLoginUser();
			} else {
				// Without a "mode" user, the user to show is taken from the first "page-params"
				// entry, so that list must be present and non-empty.
				ArrayList<String> userIds = intent.getStringArrayListExtra("page-params");
				String userId = userIds.get(0);
				UserInfo2 user = new UserInfo2();
				user.userId = userId;
				userInfo = user;
			}
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_mine_follow;
		config.titleBarConfig = new TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_following);
		// The same ids that onNotification switches on.
		config.eventIds = new int[] { 2032, 2030 };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		subController = new FlipperController(context, (ViewFlipper) view.findViewById(R.id.kt_subcontroller));
		super.attachController(subController);
		
		loadFollowList();
		super.show();
	}
	
	private void loadFollowList() {
		super.showLoading();
		// Always asks for offset 0 with the page's configured limit. The request tag is registered
		// with the page.
		super.addRequestTag(UserApi.listFollowing(userInfo.userId, 0, super.getPageConfig().pageLimit, new RequestListenerAdapter() {
			@Override
			public void onResult(Request origin, boolean success, Object result, Object error) {
				// The response can arrive after the page is gone; touching views or the controller
				// then is skipped.
				if (isDestroyed())
					return;
				hideLoading();
				if (success) {
					ArrayList<JsonParsable> items;
					Paginator paginator = (Paginator) result;
					items = paginator.getItems();
					Intent intent = new Intent();
					HashMap<String, Object> params = new HashMap<String, Object>();
					intent.putExtra("is_myprofile", isMyProfile);
					intent.putExtra("pageSource", getPageSource());
					params.put("mode", userInfo);
					// Someone else's profile always shows the following list, even when it is
					// empty. Only the user's own empty list falls back to recommendations.
					if ((items != null && !items.isEmpty()) || !isMyProfile) {
						// The list is already on screen, so a notification is posted instead of
						// pushing a second fragment.
						if (showingProfileList) {
							NotificationCenter.postNotificationWithId(2035);
						} else {
							// The raw paginator is handed over so the fragment starts from this
							// response.
							params.put("net_response", result);
							FollowingFragment fragment = new FollowingFragment(context, intent, params);
							subController.pushPage(context, fragment, null, null);
							showingProfileList = true;
						}
						showingFallbackList = false;
					} else {
						if (showingFallbackList) {
							NotificationCenter.postNotificationWithId(2033);
						} else {
							intent.putExtra("backController", 1);
							RecommendFollowPage recommendFollow = new RecommendFollowPage(context, intent, params);
							subController.pushPage(context, recommendFollow, null, null);
							showingFallbackList = true;
						}
						showingProfileList = false;
					}
				}
			}
		}));
	}
	
	@Override
	public void onNotification(Notification notification) {
		switch (notification.notificationId) {
		case 2030:
			if (notification.firstInt == 0) {
				loadFollowList();
			}
			break;
		case 2032:
			loadFollowList();
			break;
		default:
			break;
		}
	}
}
