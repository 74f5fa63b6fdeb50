/*
 * Specializes TopicSearchPage for finding users. It keeps its own recent-search and recent-viewed
 * lists from AppSettings, and on newer platforms it shows recommended accounts in a flipper below
 * the search. A picked suggestion opens a profile when it carries a user object; otherwise it
 * opens a UserSearchPage for the typed keyword. The flipper and its title are shown or hidden
 * through notification 2030, which configurePage registers.
 */
package com.elmetia.influencers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ViewFlipper;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TopicSearchPage;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.UserRecord;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.RecommendFollowPage;
import com.elmetia.widget.FlipperController;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class UsersSearchPage extends TopicSearchPage implements ItemActionListener
{
	public FlipperController flipper;
	
	public UsersSearchPage(Context context, Intent intent,
			HashMap<String, Object> savedPageState)
	{
		super(context, intent, savedPageState);
		// Points the base page at the user-specific recent lists and caps them at 15 viewed users
		// and 5 searches; mode 1 is left for the base class to interpret.
		recentViewed = AppSettings.recentViewedUsers;
		recentSearches = AppSettings.recentSearchedUsers;
		viewedLimit = 15;
		searchLimit = 5;
		mode = 1;
	}
	
	@Override
	public void configurePage(PageConfig ktPageConfig)
	{
		super.configurePage(ktPageConfig);
		ktPageConfig.layoutResId = R.layout.kt_users_search;
		ktPageConfig.pageId = "users_search";
		ktPageConfig.eventIds = new int[]{2030};
	}
	
	@Override
	public void onViewCreated(Context context, View contentView)
	{
		super.onViewCreated(context, contentView);
		// On API 16 and up, a RecommendFollowPage is pushed into a flipper controller built over
		// the kt_influencers ViewFlipper. Its intent turns off tips, pull-to-refresh and page-view
		// tracking. Below that level, the recommendation area is never filled.
		if (Build.VERSION.SDK_INT >= 16) {
			ViewFlipper flipper2 = (ViewFlipper) contentView.findViewById(R.id.kt_influencers);
			flipper = new FlipperController(context, flipper2);

			Intent intent2 = new Intent();
			intent2.putExtra("hide_tips", true);
			intent2.putExtra("has_pullrefresh", false);
			intent2.putExtra("disable_pv", true);
			RecommendFollowPage content = new RecommendFollowPage(context, intent2, null);
			flipper.pushPage(context, content, null, null);
			attachController(flipper);
		}
		// Recent lists are shown on every platform level, and the page is then made visible.
		showRecentSearches();
		showRecentViewed();
		super.show();
	}
	
	@Override
	public void onItemAction(AbstractItem item, int action, Object data)
	{
		super.onItemAction(item, action, data);
		switch(action){
			// The base handling runs first. Action 5 carries a UserRecord, itself a UserInfo2,
			// which opens the profile.
			case 5:
			{
				PageUtils.openUser(UsersSearchPage.this, (UserRecord) data);
			}	break;
		}
	}
	
	@Override
	public void onKeywordPicked(String keyword, Object userInfo)
	{
		// Any UserInfo2 opens its profile directly. Other values, including null, fall back to a
		// keyword search: the keyword is passed as a one-item list under "page-params".
		if( userInfo != null && userInfo instanceof UserInfo2){
			PageUtils.openUser(this, userInfo);
		}else{
			Intent intent = new Intent();
			ArrayList<String> params = new ArrayList<String>();
			params.add(keyword);
			intent.putExtra("page-params", params);
			UserSearchPage page = new UserSearchPage(SdkCore.getCurrentContext(), intent, null);
			super.openPage(SdkCore.getCurrentContext(), page);
		}
	}
	
	@Override
	public void onNotification(Notification note)
	{
		// A positive firstInt shows both the recommendation flipper and its title; zero or less
		// hides them. Both views are looked up under the view returned by getTitleBar, and when
		// that is null the note is ignored.
		if(note.notificationId == 2030) {
			
			View contentView = getTitleBar();
			if(contentView != null){
				int visibility = note.firstInt > 0 ? View.VISIBLE : View.GONE;
				contentView.findViewById(R.id.kt_influencers).setVisibility(visibility);
				contentView.findViewById(R.id.kt_title_influencers).setVisibility(visibility);
			}
		}
	}
}
