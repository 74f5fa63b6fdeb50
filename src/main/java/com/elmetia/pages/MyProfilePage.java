/*
 * Builds the logged-in user's profile screen and keeps it current. configurePage subscribes to
 * event ids that depend on the login user's fields and on feature flags. buildList inflates the
 * header, turns createMenuItems into one adapter per entry, and starts loadProfile. onResult
 * stores the fetched UserInfo2 as the login user, keeping the local avatarUrl, and refreshes
 * counts and the header. onNotification adjusts counts, badges or the header for single events,
 * and event 4005 rebuilds everything through handler message 1.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.elmetia.avatar.profile.UserProfileAdapter;
import com.elmetia.cache.NetLog;
import com.elmetia.chat.controller.BlockedUsersPage;
import com.elmetia.cache.Request;
import com.elmetia.errors.RequestManager.RequestOptions;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ProfileItem;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftManager;
import com.elmetia.topic.create.DraftListPage;
import com.elmetia.topic.create.MineFollowPage;
import com.elmetia.topic.create.UserTopicListController;
import com.elmetia.user.api.UserApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * Profile screen of the logged-in user: a header, a list of entries keyed by ProfileItem.type,
 * and counts and badges refreshed from events.
 */
public class MyProfilePage extends BaseListPage implements View.OnClickListener, ItemActionListener, Observer {

	/**
	 * Holds the header currently attached to listView, so buildList and initialize can remove it
	 * before replacing or tearing it down.
	 */
	public View mHeaderView;
	/**
	 * Set true by scheduleNext. loadProfile clears it, but only when a login user exists.
	 */
	public boolean loading;

	public MyProfilePage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_user_profile_layout;
		pageConfig.pageId = "my_profile";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		List<Integer> eventIds = new ArrayList<Integer>();
		// getLoginUser must not be null here. Event 4010 is subscribed only while the user has no
		// email, and 4012 only while the user has no phone.
		if(TextUtils.isEmpty(LoginManager.getLoginUser().email)){
			eventIds.add(4010);
		}
		if (TextUtils.isEmpty(LoginManager.getLoginUser().phone)) {
			eventIds.add(4012);
		}
		
		eventIds.add(4005);
		
		eventIds.add(3007);
		
		eventIds.add(4015);
		eventIds.add(4016);
		
		eventIds.add(4017);
		eventIds.add(4019);
		eventIds.add(4006);
		eventIds.add(4007);

		// Events 2002 and 2003 reload the profile, and 2012 and 2013 change favoriteCount. All
		// four are subscribed only when the community feature is on.
		if(FeatureFlags.communityEnabled) {
			eventIds.add(2002);
			eventIds.add(2003);
			eventIds.add(2012);
			eventIds.add(2013);
		}
		
		// Copies the list into the int array that pageConfig expects. For example, with community
		// on and both email and phone empty, it holds 14 ids.
		int[] ids = new int[eventIds.size()];
		for(int i=0; i<eventIds.size(); i++){
			ids[i] = eventIds.get(i);
		}
		pageConfig.eventIds = ids;
        pageConfig.translucentStatusBar = true;
        // The numbers grid and the entry list are both registered. updateMenuBadges reads adapters
        // from both.
        pageConfig.listIds = new int[]{R.id.kt_numbers, R.id.kt_list };
	}

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		// With no root, nothing is built and no loading indicator is shown.
		if (root != null) {
			super.showLoading();
			buildList();
		}
	}

	/**
	 * Runs on view creation, on reload and after message 1. Each run detaches the previous header,
	 * then inflates and adds a new one; initialize detaches the last one.
	 */
	public void buildList() {
		View root = rootView;
		listView = (ListView) root.findViewById(R.id.kt_list);
		if (mHeaderView != null) {
			listView.removeHeaderView(mHeaderView);
		}
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.kt_myprofile_header, null, false);
		PageUtils.addListHeader(listView, mHeaderView);
		listView.setFocusable(false);
		List<AbstractItem> items = new ArrayList<AbstractItem>();
		List<ProfileItem> menus = createMenuItems();
		for (ProfileItem e : menus) {
			// A fresh adapter list is built on every call, which drops counts and badges set
			// earlier. That is why loadProfile and updateMenuBadges run again at the end.
			UserProfileAdapter adapter = new UserProfileAdapter(this, e);
			items.add(adapter);
			switch(e.type) {
			// drafts entry shows the number of drafts
			case 9: {
				// Here every draft is counted, while loadMessages counts only drafts with status
				// 0. The figure can therefore drop once messages load.
				int number = DraftManager.getDrafts().size();
				adapter.onEvent(2, number, null);
			} break;
			}
		}
		PostListAdapter adapter = new PostListAdapter(context, listView, items);
		listView.setAdapter(adapter);
		loadProfile();
		FrameLayout container = (FrameLayout) root.findViewById(R.id.kt_influence_points_container);
		container.setOnClickListener(this);
		// Badges are applied only after the new adapter is installed, because updateMenuBadges
		// reads it back from listView.
		updateMenuBadges();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_influence_points_container) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The login user is passed as "mode", and the intent marks the page as the user's own
			// profile.
			UserInfo2 user = LoginManager.getLoginUser();
			params.put("mode", user);
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", true);
			AboutInfluencePage page = new AboutInfluencePage(context, intent, params);
			super.openPage(context, page);
		}
	}

	@Override
	public void loadMessages(Context context) {
		super.loadMessages(context);
		DraftManager.updatePendingState(true);
		if (FeatureFlags.communityEnabled) {
			int number = 0;
			List<Draft> drafts = DraftManager.getDrafts();
			for (Draft draft : drafts) {
				// Only drafts with status 0 are counted. For example, drafts with statuses 0, 1
				// and 0 give 2.
				if(draft.status == 0) {
					number += 1;
				}
			}
			PostListAdapter adapter = PostListAdapter.fromView(listView);
			if(adapter != null) {
				// Item keys are ProfileItem.type as a string, so "9" is the drafts entry.
				AbstractItem item = adapter.findById(String.valueOf(9));
				// createMenuItems always adds the drafts entry, so this lookup is expected to find
				// it. A null item here would throw.
				item.onEvent(2, number, null);
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void loadData() {
		// A reload rebuilds the header, the entries and the profile request rather than fetching a
		// further page.
		buildList();
	}

	@Override
	public void scheduleNext() {
		super.scheduleNext();
		loading = true;
		loadProfile();
	}

	/**
	 * Entries are added in display order. Their type values are the keys that findById,
	 * refreshCounts, updateMenuBadges and onItemAction look up. Type 8 is added only when osFlags
	 * is enabled, so every later lookup of 8 is guarded by the same check.
	 */
	public List<ProfileItem> createMenuItems() {
		ProfileItem entry;
		List<ProfileItem> list = new ArrayList<ProfileItem>();
		entry = new ProfileItem();
		entry.type = 1;
		entry.iconRes = R.drawable.kryptanium_icon_newstatus;
		entry.titleRes = R.string.kt_reply_notify;
		list.add(entry);
		
		entry = new ProfileItem();
		entry.type = 2;
		entry.iconRes = R.drawable.kryptanium_icon_topic;
		entry.titleRes = R.string.kt_topics;
		list.add(entry);

		entry = new ProfileItem();
		entry.type = 3;
		entry.iconRes = R.drawable.kryptanium_icon_reply_large;
		entry.titleRes = R.string.kt_profile_reply;
		list.add(entry);

		entry = new ProfileItem();
		entry.type = 6;
		entry.iconRes = R.drawable.kryptanium_icon_favorite_large_selected;
		entry.titleRes = R.string.kt_favorite;
		list.add(entry);

		entry = new ProfileItem();
		entry.type = 11;
		entry.iconRes = R.drawable.kryptanium_icon_recent;
		entry.titleRes = R.string.kt_recent_viewed;
		list.add(entry);

		if (FeatureFlags.osFlags.isEnabled()) {
			entry = new ProfileItem();
			entry.type = 8;
			entry.iconRes = R.drawable.kryptanium_icon_inreview;
			entry.titleRes = R.string.kt_in_review;
			list.add(entry);
		}

		entry = new ProfileItem();
		entry.type = 9;
		entry.iconRes = R.drawable.kryptanium_icon_draft;
		entry.titleRes = R.string.kt_drafts;
		list.add(entry);

		entry = new ProfileItem();
		entry.type = 10;
		entry.iconRes = R.drawable.kryptanium_setting_btn_icon;
		entry.titleRes = R.string.kt_setting;
		list.add(entry);
		return list;
	}

	public void refreshCounts(boolean force) {
		// Returns before doing anything if no adapter has been installed yet.
		PostListAdapter adapter = PostListAdapter.fromView(listView);
		if (adapter == null) {
			return;
		}
		if (FeatureFlags.communityEnabled) {
            //read from LoginManager
			adapter.findById(String.valueOf(2)).onEvent(2, LoginManager.getLoginUser().topicCount,null);
			adapter.findById(String.valueOf(3)).onEvent(2, LoginManager.getLoginUser().replyCount, null);
			adapter.findById(String.valueOf(6)).onEvent(2, LoginManager.getLoginUser().favoriteCount, null);
			if (FeatureFlags.osFlags.isEnabled()) {
				adapter.findById(String.valueOf(8)).onEvent(2, LoginManager.getLoginUser().inReviewCount, null);
			}

		}
		// The adapter is notified even when the community feature is off and no count changed.
		adapter.notifyDataSetChanged();
	}

	public void loadProfile() {
		// With no login user, no request is made and loading keeps its value.
		if (LoginManager.getLoginUser() != null) {
			RequestOptions options = RequestOptions.obtain();
			options.refreshCache = true;
			loading = false;
			super.addRequestTag(UserApi.getUserProfile(options, LoginManager.getLoginUser().userId, this));
		}
	}

	@Override
	public void onResult(Request request, boolean success, Object data, Object error) {
		if (!super.isDestroyed()) {
			super.hideLoading();
			super.getPullRefreshView().finishRefresh();
			if (success) {
				UserInfo2 newUser = (UserInfo2) data;
				if (newUser != null) {
					// The current avatarUrl is copied onto the fetched user before it replaces the
					// login user, so the server value does not overwrite it.
					newUser.avatarUrl = LoginManager.getLoginUser().avatarUrl;
					LoginManager.setLoginUser(newUser);
					refreshCounts(false);
				}
				// The header is bound even when the response carried no user, using the login user
				// already held. This call passes 0xFFFFFF, while the event cases pass 1, 2, 4, 8,
				// 16 or 32.
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 0xFFFFFF, this);
				super.show();
			} else {
				PageUtils.showKTError(error);
				super.hide();
			}

		}
	}

	@Override
	public void onNotification(Notification task) {
		super.onNotification(task);
		switch (task.notificationId) {
			case 2002:
			case 2003:
				loadProfile();
				break;
			case 2012:
				// 2012 raises and 2013 lowers the cached favoriteCount locally, with no network
				// call. For example, 5 becomes 6 and then 5 again. refreshCounts then pushes the
				// value to entry 6.
				LoginManager.getLoginUser().favoriteCount++;
				refreshCounts(true);
				break;
			case 2013:
				LoginManager.getLoginUser().favoriteCount--;
				refreshCounts(true);
				break;
			case 3007:
				updateMenuBadges();
				break;
			case 4005: {
				// The rebuild is deferred through the handler. handleMessage then runs
				// onViewCreated again.
				super.getHandler().sendEmptyMessage(1);
			} break;
			case 4006: {
				// Each header rebind below first sets the NetLog tag to the profile path. Cases
				// 4015 and 4016 set the tag only when a login user exists.
				NetLog.setLogTag(UserApi.getProfilePath());
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 1, this);
			} break;
			case 4007: {
				NetLog.setLogTag(UserApi.getProfilePath());
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 32, this);
			} break;
			case 4010:
			case 4012: {
				super.refreshTitleBar();
			} break;
			case 4015: {
				if (LoginManager.getLoginUser() != null) {
					NetLog.setLogTag(UserApi.getProfilePath());
				}
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 4, this);
			} break;
			case 4016: {
				if (LoginManager.getLoginUser() != null) {
					NetLog.setLogTag(UserApi.getProfilePath());
				}
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 16, this);
			} break;
			case 4017: {
				if (LoginManager.getLoginUser() != null) {
					// 4017 also reloads the profile. Without a login user it does nothing at all.
					NetLog.setLogTag(UserApi.getProfilePath());
					loadProfile();
					PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 8, this);
				}
			} break;
			case 4019: {
				NetLog.setLogTag(UserApi.getProfilePath());
				PageUtils.bindUserProfile(context, LoginManager.getLoginUser(), mHeaderView, true, 2, this);
			} break;

		default: {
			break;
		}
		}
	}

	/**
	 * Sets each badge to 1 or 0 from a NotificationManager flag: list entry 1 uses 8, grid entries
	 * 4 and 22 use 16 and 4096, entry 9 uses 512, and entry 8 uses 1024. The grid part is skipped
	 * when the grid or its adapter is missing. The list items, however, must exist once the list
	 * adapter does.
	 */
	public void updateMenuBadges() {
		if (FeatureFlags.communityEnabled) {
			if (FeatureFlags.communityEnabled) {
				PostListAdapter adapter = PostListAdapter.fromView(listView);
				if (adapter == null) {
					return;
				}
				AbstractItem item = adapter.findById(String.valueOf(1));
				item.onEvent(1, NotificationManager.isFlagEnabled(8) ? 1 : 0, null);
				item.refreshFromAdapter(listView);

				GridView grid = (GridView) rootView.findViewById(R.id.kt_numbers);
				if (grid != null) {
					PostListAdapter gridAdapter = PostListAdapter.fromView(grid);
					if (gridAdapter != null) {
						item = gridAdapter.findById(String.valueOf(4));
						item.onEvent(1, NotificationManager.isFlagEnabled(16) ? 1 : 0, null);
						item.refreshFromAdapter(grid);

						item = gridAdapter.findById(String.valueOf(22));
						item.onEvent(1, NotificationManager.isFlagEnabled(4096) ? 1 : 0, null);
						item.refreshFromAdapter(grid);
					}
				}
				
				item = adapter.findById(String.valueOf(9));
				item.onEvent(1, NotificationManager.isFlagEnabled(512) ? 1 : 0, null);
				item.refreshFromAdapter(listView);

				if (FeatureFlags.osFlags.isEnabled()) {
					item = adapter.findById(String.valueOf(8));
					item.onEvent(1, NotificationManager.isFlagEnabled(1024) ? 1 : 0, null);
					item.refreshFromAdapter(listView);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case 1: {
				if (LoginManager.isLoggedIn()) {
					super.refreshTitleBar();
				}
				// Runs the whole view setup again with the current SDK context, which shows
				// loading and calls buildList again.
				onViewCreated(SdkCore.getCurrentContext(), rootView);
			} break;
		}
		// The base handler still receives every message, including 1.
		return super.handleMessage(msg);
	}

	/**
	 * The type extra selects what UserTopicListController lists. Entry 1 passes 3, entry 2 passes
	 * 1, entry 3 passes 2 and entry 8 passes 4.
	 */
	public void openListPage(int type) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		UserInfo2 user = LoginManager.getLoginUser();
		params.put("mode", user);
		Intent intent = new Intent();
		intent.putExtra("is_myprofile", true);
		intent.putExtra("type", type);
		UserTopicListController page = new UserTopicListController(context, intent, params);
		super.openPage(context, page);
	}
	
	@Override
	public void onItemAction(AbstractItem item, int actionType, Object data) {
		switch (actionType) {
			// Only action type 0 is handled. Any other action is ignored.
			case 0:
				// item key is the profile entry type
				switch (Integer.parseInt(item.getModelId())) {
					case 1:
						this.openListPage(3);
						break;
						
					case 2:
						this.openListPage(1);
						break;

					case 3: {
						this.openListPage(2);
					} break;
					
					// Types 4, 21 and 22 are not among the entries from createMenuItems. They
					// arrive from other items that use this page as their listener.
					case 4:
						Intent intent = new Intent();
						HashMap<String, Object> params = new HashMap<String, Object>();
						intent.putExtra("is_myprofile", true);
						params.put("mode", LoginManager.getLoginUser());
						FollowersFragment followersFragment = new FollowersFragment(SdkCore.getCurrentContext(), intent, params);
						super.openPage(SdkCore.getCurrentContext(), followersFragment);
						//followers
						break;
						
					case 21:
						Intent followingIntent = new Intent();
						HashMap<String, Object> followingparams = new HashMap<String, Object>();
						followingIntent.putExtra("is_myprofile", true);
						followingIntent.putExtra("is_fromfollowing", true);
						followingparams.put("mode", LoginManager.getLoginUser());
						MineFollowPage followerPage = new MineFollowPage(SdkCore.getCurrentContext(), followingIntent, followingparams);
						super.openPage(SdkCore.getCurrentContext(), followerPage);
						break;
						
					case 6:
						//enter favoritedtopicspage
						Intent favoriteIntent = new Intent();
						favoriteIntent.putExtra("is_myprofile", true);
						FavoritedTopicsPage favoritedTopicsPage = new FavoritedTopicsPage(SdkCore.getCurrentContext(), favoriteIntent, LoginManager.getLoginUser().userId);
						super.openPage(SdkCore.getCurrentContext(), favoritedTopicsPage);
						break;
					case 9:
						//enter drafts
						DraftListPage page = new DraftListPage(context, null, null);
						super.openPage(context, page);
						break;
					case 10:
						//enter settings
						ProfileSettingsPage settingsPage = new ProfileSettingsPage(context, null,null);
						super.openPage(context, settingsPage);
						break;
					case 22:
						//enter block users
						Intent blockIntent = new Intent();
						HashMap<String, Object> blockParams = new HashMap<String, Object>();
						blockIntent.putExtra("is_myprofile", true);
						blockParams.put("mode", LoginManager.getLoginUser());
						BlockedUsersPage blockListController = new BlockedUsersPage(SdkCore.getCurrentContext(), blockIntent, blockParams);
						super.openPage(SdkCore.getCurrentContext(), blockListController);
						break;
					case 11:
						//enter recent viewed topic page
						RecentViewedPage recentViewedPage = new RecentViewedPage(context, null, null);
						super.openPage(context, recentViewedPage);
						break;
					case 8:
						//enter in review topic page
						this.openListPage(4);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void initialize(Context context) {
		// The list is captured before the base initialize runs, and the last header is removed
		// from that captured list afterwards.
		ListView list = listView;
		super.initialize(context);
		if (list != null) {
			list.removeHeaderView(mHeaderView);
		}
	}

}
