/*
 * Runs a message-reward claim as a chain of static steps. start saves the page, message id, dialog
 * choice and callback. If the user is logged in, it waits for notification 6000 after asking
 * AvatarLoader to sync. The observer then either claims at once or, when account binding is
 * enabled and needed, opens the binding page and waits for 4010 or 4012. claimReward requests the
 * rewards, checks the signature, passes a Reward to GameInformManager and reports to the callback.
 * All calls share one set of static fields, so a second start replaces the first one's values.
 */
package com.elmetia.reward;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elmetia.avatar.AvatarLoader;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.PageUtils;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.login.LoginManager;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.topicview.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RewardClaimer {

	public static BasePage activity;
	public static String messageId;
	public static boolean showClaimedDialog;
	public static RequestListener callback;

	public static void start(BasePage page, String msgId, boolean showDialog, RequestListener listener) {
		activity = page;
		messageId = msgId;
		showClaimedDialog = showDialog;
		callback = listener;
		// When requireLoginWithIntent returns false, no observer is registered, so this call leads
		// to no claim and no callback.
		if (PageUtils.requireLoginWithIntent(activity, (Intent) null)) {
			// The observer is registered before the sync call, so a 6000 notification posted
			// during syncUserAvatar is not missed.
			NotificationCenter.addObserver(observer, 6000);
			AvatarLoader.syncUserAvatar(true);
		}
	}

	
	public static Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data == null) {
				return;
			}
			Notification notification = (Notification) data;
			if (notification.matchesId(6000)) {
				// Each branch unregisters the id it handled, so one registration triggers at most
				// one step.
				NotificationCenter.removeObserver(this, 6000);
				if(FeatureFlags.accountBindConfig.isEnabled()){
					if (LoginManager.needsAccountBinding()) {
						// 4012 later claims unconditionally, while 4010 claims only if the login
						// user is logged in by then.
						NotificationCenter.addObserver(this, 4010);
						NotificationCenter.addObserver(this, 4012);
						HashMap<String, Object> bundle = new HashMap<String, Object>();
						bundle.put("source_module", "reward_claim");
						// The source_module value reward_claim is cached under account_binding
						// before the binding page opens.
						Analytics.putCache("account_binding", bundle);
						PageUtils.showAccountBinding(activity, 2);
					} else {
						claimReward();
					}
				}else{
					claimReward();
				}
				
			} else if (notification.matchesId(4012)) {
				NotificationCenter.removeObserver(this, 4012);
				claimReward();
			} else if (notification.matchesId(4010)) {
				NotificationCenter.removeObserver(this, 4010);
				if (LoginManager.getLoginUser().loggedIn) {
					claimReward();
				}
			}
		}
	};

	/**
	 * Reads activity, messageId, showClaimedDialog and callback as set by start, so it depends on
	 * start having run first.
	 */
	public static void claimReward() {
		if (!activity.isDestroyed()) {
			activity.hideLoading();
		}
		activity.showLoading();
		MessageApi.requestRewards(messageId, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object error) {
				if (!activity.isDestroyed()) {
					activity.hideLoading();
				}
				if (success) {
					GameRewardsPagination pagination = (GameRewardsPagination) result;
					// The check uses the requested messageId, not the msg_id in the response. When
					// it fails, success becomes false, no reward is dispatched, and the callback
					// sees a failure even though the request succeeded.
					if (pagination.verifySignature(messageId)) {
						ElmeTia.Reward reward = new ElmeTia.Reward();
						reward.messageId = messageId;

						// ktUserId and gameUserId are copied only when non-empty; otherwise the
						// Reward keeps its own values.
						if (LoginManager.getLoginUser() != null) {
							if (!TextUtils.isEmpty(LoginManager.getLoginUser().ktUserId))
								reward.ktUserId = LoginManager.getLoginUser().ktUserId;
							if (!TextUtils.isEmpty(LoginManager.getLoginUser().gameUserId))
								reward.gameUserId = LoginManager.getLoginUser().gameUserId;
						}
						reward.items = new ArrayList<KTRewardItem>();
						if (pagination != null) {
							for (int i = 0; i < pagination.getItems().size(); i++) {
								KTRewardItem item = (KTRewardItem) pagination.getItems().get(i);
								reward.items.add(item);
							}
						}
						// The reward is dispatched before the optional confirmation dialog, so the
						// dispatch happens whether or not showClaimedDialog is set.
						GameInformManager.getInstance().dispatchReward(reward);

						Context context = SdkCore.getCurrentContext();
						if (showClaimedDialog) {
							DialogHelper.showDialogWithResIds(context, null, context.getString(R.string.kt_reward_claimed), R.string.kt_confirm, R.string.kt_cancel, null, false);
						}
					} else {
						success = false;
					}
				} else {
					// Only a failed request shows an error. A failed signature check shows nothing
					// here and is reported only through callback.
					PageUtils.showKTError(error);
				}
				// The callback gets the original request, result and error, with success
				// reflecting both the request and the signature check.
				if (callback != null) {
					callback.onResult(request, success, result, error);
				}
			}
		});
	}
}
