/*
 * Shows the confirmation screen after an email is bound. The constructor reads the address and the
 * caller page from params and at once requests an activation email. The view then shows that
 * address. The confirm button either removes the caller page or opens the community notification
 * container, and then posts event 4010. A server reply of result 1 to the activation request
 * triggers an avatar sync, and any other outcome shows an error.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.avatar.AvatarLoader;
import com.elmetia.cache.Request;
import com.elmetia.context.AppSettings;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.widget.PageContent;

import java.util.HashMap;

import org.json.JSONObject;

public class BindEmailSuccessPage extends BasePage {
	public TextView mTitleDescribe;
	public String mEmail;
	public PageContent mOriginController;
	
	public BindEmailSuccessPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must not be null. A missing "email" key leaves mEmail null, and sendBindEmail
		// then sends nothing.
		mEmail = (String) params.get("email");
		mOriginController = (PageContent) params.get("originController");
		// The activation request goes out once per page instance, at construction, before any view
		// is created.
		sendBindEmail(mEmail);
	}

	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kt_user_binding_email_success_layout;
		pageConfig.pageId = "bind_email_success";
		pageConfig.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		pageConfig.titleBarConfig.showBack = true;
		pageConfig.titleBarConfig.title = context.getString(R.string.kt_bind_email);
		pageConfig.clickIds = new int[] {
				R.id.kryptanium_confrim
		};
	}
	
	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		mTitleDescribe = (TextView) root.findViewById(R.id.kryptanium_title_describe);
		
		mTitleDescribe.setText(mEmail);
		show();
	}
	
	@Override
	public void onViewClick(View v) {
		if (v.getId() == R.id.kryptanium_confrim) {
			if(mOriginController !=  null){
				// The page passed in as originController is removed. Without one, the notification
				// container is opened instead.
				this.removePage(mOriginController);
			} else {
				ActivityStarter.showContainer(1000, "community_notification");
			}
			// Event 4010 is posted on both paths. MyProfilePage subscribes to it while the login
			// user has no email and refreshes its title bar.
			NotificationCenter.postNotification(new Notification(4010));
		}
	}
	
	public void sendBindEmail(String email) {
		if (!TextUtils.isEmpty(email)) {
			// The send time is recorded before the request is made, so it is set even if the
			// request later fails.
			AppSettings.lastEmailSendingTime = System.currentTimeMillis();
			super.addRequestTag(UserApi.sendActivationEmail(email, this));
		}
	}
	
	@Override
	public void onResult(Request request, boolean success, Object data, Object error) {
		if (success) {
			JSONObject result = (JSONObject)data;
			// A request that succeeds but carries a result other than 1 is still reported through
			// the same error path.
			if (result.optInt("result") == 1) {
				AvatarLoader.syncUserAvatar(true);
			}else{
				PageUtils.showKTError(error);
			}
		}else{
			PageUtils.showKTError(error);
		}
	}
}
