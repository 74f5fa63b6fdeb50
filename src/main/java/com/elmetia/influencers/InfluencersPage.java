/*
 * Shows a ranking of influencer users, either all-time or for today, split between a grid in a
 * header and the ListView below it. loadData sends one TopicApi request for the chosen period.
 * onResult stores the caller's rank and points on the logged-in user, then calls showInfluencers
 * and bindTopInfluencers to fill the views. The first columns users go to the grid and the rest go
 * to the list. The header text describes the caller's standing and sets rankState, and onViewClick
 * uses rankState to choose which AboutInfluencePage to open.
 */
package com.elmetia.influencers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.InfluencerItem;
import com.elmetia.adapter.TopInfluencerItem;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.errors.RequestManager;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ListResult;
import com.elmetia.model.UserInfo2;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.pages.AboutInfluencePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.api.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class InfluencersPage extends BaseListPage implements ItemActionListener{
	public GridView gridView;
	public View header;
	/**
	 * The default is overwritten in onViewCreated: 3 in landscape, 2 otherwise. It also marks the
	 * cut between grid users and list users.
	 */
	public int columns = 3;
	/**
	 * 0 means the header shows the generic about text; 1 means it shows the caller's rank
	 * sentence. onViewClick reads this value.
	 */
	public int rankState = 0;
	/**
	 * 1 selects the all-time ranking and 0 selects today. It stays 0 when there is no intent;
	 * otherwise the "influence_type" extra decides, with 1 as the default.
	 */
	public int influenceType = 0;
	
	/**
	 * Ids returned by TopicApi, compared with request.tag in onResult. Both start at 0.
	 */
	public int influencerRequestId;
	public int todayRequestId;
	
	public InfluencersPage(Context context, Intent intent, HashMap<String, Object> savedPageState)
	{
		super(context, intent, savedPageState);
		setNavigator(ActivityStarter.getMainNavigator());
		if(intent != null){
			influenceType = intent.getIntExtra("influence_type", 1);
		}
	}
	
	@Override
	public void configurePage(PageConfig ktPageConfig) {
		super.configurePage(ktPageConfig);
		ktPageConfig.layoutResId = R.layout.kt_influencers_layout;
		if(influenceType == 1){
			ktPageConfig.pageId = "top_influencers";
		}
		else{
			ktPageConfig.pageId = "top_influencers_today";
		}
		// An overlay page keeps its close button and gets no title bar. Otherwise the page gets a
		// back-button title bar titled with the period, and TitleBarHelper then hides the close
		// button as well.
		ktPageConfig.hideCloseButton = getPageConfig().isOverlay ? false : true;
		if(getPageConfig().isOverlay == false){
			ktPageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
			if(influenceType == 1){
				ktPageConfig.titleBarConfig.title = context.getString(R.string.kt_all_time);
			}
			else{
				ktPageConfig.titleBarConfig.title = context.getString(R.string.kt_today);
			}
			ktPageConfig.titleBarConfig.showBack = true;
		}
		
		ktPageConfig.listIds = new int[] {R.id.kt_influencers_grieview, R.id.kt_influencers_listview};
		// The description view lives in the header, so listing it here routes its clicks to
		// onViewClick once bindClickListeners runs.
		ktPageConfig.clickIds = new int[] {R.id.kt_user_influence_description};
	}
	
	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		listView = (ListView) contentView.findViewById(R.id.kt_influencers_listview);
		// Orientation is read from SdkCore's current context, not from the context argument.
		if (SdkCore.getCurrentContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 3;
		} else {
			columns = 2;
		}
		// The header is inflated for each view creation and kept in a field; the grid lives inside
		// it.
		header = ((Activity) SdkCore.getCurrentContext()).getLayoutInflater().inflate(R.layout.kt_influencers_header_layout, null);
		gridView = (GridView) header.findViewById(R.id.kt_influencers_grieview);
		loadData();
	}
	
	public int pageSize;

	@Override
	public void loadData() 
	{
		// 50 matches the count sent with the request. An influenceType other than 0 or 1 shows the
		// loading state but sends no request.
		pageSize = 50;
		super.showLoading();
		RequestManager.RequestOptions options = RequestManager.RequestOptions.obtain();
		options.refreshCache = super.consumePending();
		if(influenceType == 1){
			influencerRequestId = TopicApi.listAllInfluence(options, 50, (RequestListener) this);
			super.addRequestTag(influencerRequestId);
		}else if(influenceType == 0){
			todayRequestId = TopicApi.listTodayInfluence(options, 50, this);
			super.addRequestTag(todayRequestId);
		}
	}
	
	public void showInfluencers(ArrayList<UserInfo2> items, int total){
		
		// Drops any earlier footer so that repeated results do not stack footers.
		if(listView.getFooterViewsCount() > 0 && footerView != null){
			listView.removeFooterView(footerView);
		}
		
		if(items.size() > 0){
			gridView.setNumColumns(columns);
			bindInfluencerList(items);
			updateRankText(total);
			// Attaches the header only once, even when results arrive again.
			if(listView.getHeaderViewsCount() == 0){
				listView.addHeaderView(header);
			}
		}
		else{
			// With no users, only a "no record" footer is added; the grid, rank text and header
			// are left untouched.
			footerView = ((Activity) SdkCore.getCurrentContext()).getLayoutInflater().inflate(R.layout.kryptanium_adapterview_footer, null);
			TextView textView = (TextView) footerView.findViewById(R.id.kryptanium_footerview_text);
			textView.setText(R.string.kt_no_record_yet);
			listView.addFooterView(footerView);
		}
		// Rebinds click listeners after the header may have been attached, so the description
		// becomes clickable.
		super.bindClickListeners(contentView);
	}
	
	/**
	 * Puts at most columns users in the grid, ranked j + 1. For example, 5 users with 2 columns
	 * gives ranks 1 and 2. A null or empty list gives an adapter with a null item list.
	 */
	public void bindInfluencerList(ArrayList<UserInfo2> userList){
		int totalCount = (userList == null) ? 0 : userList.size();
		
		ArrayList<AbstractItem> newItems = null;
		if(totalCount > 0){
			newItems = new ArrayList<AbstractItem>();
			for(int j = 0; j < totalCount; j++){
				if(j >= columns){
					break;
				}
				UserInfo2 user = userList.get(j);
				AbstractItem item = new TopInfluencerItem(this, user, j + 1, influenceType == 0);
				newItems.add(item);
			}
		}
		PostListAdapter adapter = new PostListAdapter(context, gridView, newItems);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * Called only after onResult has filled the logged-in user's stats for the same period that
	 * influenceType selects here.
	 */
	public void updateRankText(int total){
		TextView description = (TextView) header.findViewById(R.id.kt_user_influence_description);
		if(!LoginManager.isLoggedIn()){
			description.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_about_Influence));
			rankState = 0;
			return;
		}
		
		UserInfo2 currentUser = LoginManager.getLoginUser();
		long point = 0;
		if (influenceType == 0) {
			point = currentUser.todayInfluence.points;
		} else {
			point = currentUser.allTimeInfluence.points;
		}
		if(total == 0 || point == 0){
			description.setText(SdkCore.getCurrentContext().getResources().getString(R.string.kt_about_Influence));
			rankState = 0;
		}
		else{
			// Integer division truncates. With a total of 200: 30 points gives 15, shown as the
			// top 15; 180 points gives 90, which is above 50 and becomes 10 in the lower message;
			// 200 points gives 100, which becomes 0 and is then raised to 1.
			int ratio = (int) point * 100 / total;
			if(ratio > 50){
				ratio = 100 - ratio;
				ratio = ratio == 0 ? 1 : ratio;
				description.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_you_rank_lower), new Object[]{
					AppUtils.formatWithSeparator(point, ',', 3),
					ratio
				}));
			}
			else{
				description.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_you_rank_top), new Object[]{
					AppUtils.formatWithSeparator(point, ',', 3),
					ratio
				}));
			}
			rankState = 1;
		}
	}
	
	@Override
	public void onViewClick(View view) {
		if(view.getId() == R.id.kt_user_influence_description){
			// rankState 0 opens the general explanation; rankState 1 opens the caller's own
			// profile variant.
			if(rankState == 0){
				Intent intent = new Intent();
				intent.putExtra("intent_type", 1);
				AboutInfluencePage page = new AboutInfluencePage(context, intent, null);
				super.openPage(context, page);
			}else if(rankState == 1){
				Intent intent = new Intent();
				intent.putExtra("is_myprofile", true);
				intent.putExtra("intent_type", 0);
				AboutInfluencePage page = new AboutInfluencePage(context, intent, null);
				super.openPage(context, page);
			}
		}
	}
	
	/**
	 * Fills the list with users from index columns onward, ranked j + 1, so 5 users with 2 columns
	 * gives ranks 3, 4 and 5. When there are no users past the grid, kt_influencer_layout in the
	 * header is hidden and an empty adapter is set.
	 */
	public void bindTopInfluencers(ArrayList<UserInfo2> userList){
		int totalCount = (userList == null) ? 0 : userList.size();
		
		ArrayList<AbstractItem> newItems = new ArrayList<AbstractItem>();
		if (totalCount > columns) {
			for (int j = columns; j < totalCount; j++) {
				UserInfo2 user = userList.get(j);
				AbstractItem item = new InfluencerItem(this, user, j + 1, influenceType == 0);
				newItems.add(item);
			}
		}else{
			if(header != null){
				header.findViewById(R.id.kt_influencer_layout).setVisibility(View.GONE);
			}
		}
		PostListAdapter adapter = new PostListAdapter(context, listView, newItems);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void initialize(Context context) {
		gridView = null;
		ListView lv = listView;
		super.initialize(context);
		if(lv != null){
			lv.removeHeaderView(header);
		}
	}
	
	@Override
	public void scheduleNext(){
		// After the base scheduling step, reloads the page and triggers the pull-to-refresh view's
		// refresh.
		super.scheduleNext();
		super.reload();
		super.getPullRefreshView().refresh();
	}
	
	@Override
	public void onItemAction(AbstractItem item, int action, Object data)
	{
		// Only action 0 is handled: it opens the user carried in data. Other actions are ignored.
		switch (action) {
		case 0:{
			PageUtils.openUser(this, data);
		}	break;
		default:
			break;
		}
	}
	
	public boolean isOverlay() {
		return getPageConfig().isOverlay;
	}
	
	@Override
	public void onResult(Request request, boolean success, Object data, Object error){
		if(!super.isDestroyed()){
			if(success){
				if(request.tag == influencerRequestId){
					ListResult result = (ListResult)data;
					if(result != null){
						ArrayList<UserInfo2> listItems = result.items;
						if(LoginManager.isLoggedIn()){
							UserInfo2 userinfo = LoginManager.getLoginUser();
							if(userinfo.allTimeInfluence == null){
								userinfo.allTimeInfluence = new UserInfo2.UserStats();
							}
							userinfo.allTimeInfluence.rank = result.rank;
							userinfo.allTimeInfluence.points = result.points;
						}
						showInfluencers(listItems, result.total);
						bindTopInfluencers(listItems);
					}
				}else if(request.tag == todayRequestId){
					ListResult result = (ListResult)data;
					if(result != null){
						ArrayList<UserInfo2> listItems = result.items;
						if(LoginManager.isLoggedIn()){
							UserInfo2 userinfo = LoginManager.getLoginUser();
							if(userinfo.todayInfluence == null){
								userinfo.todayInfluence = new UserInfo2.UserStats();
							}
							userinfo.todayInfluence.rank = result.rank;
							userinfo.todayInfluence.points = result.points;
						}
						showInfluencers(listItems, result.total);
						bindTopInfluencers(listItems);
					}
				}
				super.hideLoading();
				super.show();
			}
			else{
				PageUtils.showKTError(error);
				super.hide();
			}
		}
	}
}
