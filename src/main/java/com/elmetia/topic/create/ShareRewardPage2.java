/*
 * Shows the rewards carried by the ShareResult passed in the "model" argument as a list, and
 * claims them through RewardClaimer. A claim starts either when the kt_action view is tapped or
 * when notification 4000 arrives, and both paths go through claimReward. When the claim result is
 * a success and the page is not destroyed, ShareRewardPage is opened with an enter animation. The
 * model must be set in the constructor before onViewCreated reads its rewards.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.adapter.RewardItemAdapter;
import com.elmetia.cache.Request;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.ShareResult;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.reward.RewardClaimer;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发帖奖励领取成功的页面样式
 */
public class ShareRewardPage2 extends BasePage {
	
	public ShareResult model;
	public ListView rewardList ;
	public ImageView alphaOverlay;
	
	public ShareRewardPage2(Context context, Intent intent, HashMap<String, Object> arguments) {
		super(context, intent, arguments);
		addIgnoredType(4000);
		// Precondition: arguments is non-null and holds a ShareResult under "model", because
		// onViewCreated reads model.rewards without a null check.
		model = (ShareResult)arguments.get("model");
	}
	
	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kt_snssahre_reward;
		config.pageId = "topicshare_success";
		config.clickIds = new int[]{R.id.kt_action};
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack=true;
		config.titleBarConfig.title = context.getString(R.string.kt_reward);
		config.eventIds = new int[]{4002, 4000};
	}
	
	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		rewardList = (ListView)rootView.findViewById(R.id.kt_list);
		alphaOverlay= (ImageView)rootView.findViewById(R.id.kryptanium_redemption_listview_alpha);
		alphaOverlay.setVisibility(View.GONE);
		ArrayList<AbstractItem> rewardsData= new ArrayList<AbstractItem>();
		// Every element of rewards is cast to KTRewardItem, so an element of another type throws
		// ClassCastException. An empty rewards list gives an empty list view.
		for (JsonParsable item : model.rewards) {
			rewardsData.add(new RewardItemAdapter((KTRewardItem)item));
		}
		PostListAdapter adapter = new PostListAdapter(this.context, rewardList, rewardsData);
		rewardList.setAdapter(adapter);
		show();
	}
	
	@Override
	public void initialize(Context context) {
		rewardList = null;
		super.initialize(context);
	}
	
	@Override
	public void onViewClick(View view) {
		if (view.getId() == R.id.kt_action) {
			claimReward();
		}
	}
	
	@Override
	public void onResult(Request req, boolean success, Object result, Object tag) {
		// A failed claim opens nothing. The destroyed check stops a result that arrives after
		// teardown from opening a new page.
		if(success && !super.isDestroyed()) {
			ShareRewardPage page = new ShareRewardPage(this.context,null,null);
			super.openPage(this.context,page);
			super.animateIn(this.context);
		}
	}
	
	public void claimReward() {
		RewardClaimer.start(this, model.rewardId, false, this);
	}
	
	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		switch (notification.notificationId) {
		case 4000:
			claimReward();
			break;
		default:
			break;
		}
	}
}
