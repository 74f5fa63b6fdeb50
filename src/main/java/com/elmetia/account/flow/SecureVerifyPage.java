/*
 * Checks that the user owns a stored account by having them pick from a grid of options before the
 * login completes. On attach, the page requests verification data for the account name, and
 * onResult fills the grid from the returned options. Tapping an option sends its position,
 * together with the verify ID, to LoginManager.loginWithVerification. onLoginResult then completes
 * the login, opens SecureVerifyFailPage for error 150110, or for error 150109 removes the account
 * from SSO and restarts login.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.elmetia.user.api.UserApi;
import com.elmetia.adapter.SecureAuthAdapter;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.SsoManager;
import com.elmetia.model.Account;
import com.elmetia.model.PlatformLoginQuery;
import com.elmetia.model.VerifyOption;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SecureVerifyPage extends BasePage implements ItemActionListener, KTAccountManager.KTLoginListener {
	public Account userModel;
	/**
	 * Taken from the account's login name. Both the option query and the verification login use
	 * it.
	 */
	public String accountName;
	/**
	 * Once true, onAttachContext stops requesting verification data again.
	 */
	public boolean loginSucceeded = false;
	LoginRequest loginSettings;
	GridView gridView;
	/**
	 * Holds the last successful query result; its verifyId is sent along with the chosen position.
	 */
	PlatformLoginQuery verifyData;

	public SecureVerifyPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			userModel = (Account) extras.get("login_usermodel");
			accountName = userModel.user.loginName;
			loginSettings = (LoginRequest) extras.get("login_settings");
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_secure_authentication_layout;
		config.pageId = "localuser_verify";
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.title = context.getResources().getString(R.string.kt_security_verification);
		config.titleBarConfig.showBack = true;
		config.listIds = new int[] { R.id.kryptanium_secure_authentication_gridview };
		// Events 4002 and 4022 are the ones onNotification reacts to; SecureVerifyFailPage posts
		// 4022 when the user leaves it.
		config.eventIds = new int[] { 4002, 4022 };
	}

	@Override
	public void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesId(4002) || n.matchesId(4022)) {
			super.animateIn(context);
		}
	}

	@Override
	public void onAttachContext(Context msgContext) {
		super.onAttachContext(msgContext);
		// Each attach reloads the options, with the loading indicator shown, until a login has
		// succeeded.
		if (loginSucceeded == false) {
			super.showLoading();
			super.addRequestTag(UserApi.queryPlatformGame(accountName, this));
		}
	}

	@Override
	public void onLoginResult(boolean success, KTUser user, KTError error) {
		super.hideLoading();
		Intent intent = new Intent();
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("login_settings", loginSettings);
		if (!success) {
			// Error 150110 opens the failure page. Error 150109 removes the account from SSO and
			// restarts login with the same settings. Any other error only shows its description.
			switch (error.code) {
			case 150110:
				// The intent carries the count from before increaseFailCount. The failure page
				// reads the count from this same Account object after the increase.
				intent.putExtra("faile_numbers", userModel.getFailCount());
				userModel.increaseFailCount(context);
				intent.putExtra("secure_result", success);
				extras.put("login_usermodel", userModel);
				SecureVerifyFailPage secfailPage = new SecureVerifyFailPage(context, intent, extras);
				super.openPage(context, secfailPage);
				break;
			case 150109:
				SsoManager.removeAccount(context, userModel.user.getId());
				PageUtils.startLoginPageWithSettings(this, this.loginSettings, null);
				break;
			default:
				AppUtils.showToast(error.description);
			}

		} else {
			// Set before completeLogin so a later onAttachContext does not fetch verification data
			// again.
			loginSucceeded = true;
			// Recorded failures are cleared before the login is completed.
			userModel.resetFailCount(context);
			LoginManager.completeLogin(context, loginSettings, this);
			// The welcome toast appears only when GameInformManager reports ready.
			if (GameInformManager.isReady) {
				AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_login_welcome), userModel.user.nickname));
			}
			super.animateIn(context);
		}
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		gridView = (GridView) parent.findViewById(R.id.kryptanium_secure_authentication_gridview);
	}

	@Override
	public void onResult(Request request, boolean success, Object returnValue, Object param) {
		// Every result reaching this method is treated as the option query. Success fills the grid
		// and shows the page. Failure shows the error text, handles 150109 as onLoginResult does,
		// and hides the page. The loading indicator is hidden in both cases.
		if (success) {
			verifyData = (PlatformLoginQuery) returnValue;
			showVerifyData(verifyData);
			super.show();
		} else {
			KTError error = (KTError) param;
			AppUtils.showToast(error.description);
			if (error.code == 150109) {
				SsoManager.removeAccount(context, userModel.user.getId());
				PageUtils.startLoginPageWithSettings(this, this.loginSettings, null);
			}
			super.hide();
		}
		super.hideLoading();
	}

	public void showVerifyData(PlatformLoginQuery  q) {
		ArrayList<VerifyOption> verifyData = q.options;
		ArrayList<AbstractItem> datalist = new ArrayList<AbstractItem>();
		// only filled when at least 8 options are available; exactly the first 8 are shown
		if (verifyData != null && verifyData.size() >= 8)
		{
			for (int i = 0; i < 8; i++) {
				SecureAuthAdapter data = new SecureAuthAdapter(this, verifyData.get(i));
				data.position = i;
				datalist.add(data);
			}
		}
		// With fewer than 8 options the list stays empty, so the grid gets an empty adapter rather
		// than none.
		PostListAdapter adapter = new PostListAdapter(context, gridView, datalist);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onItemAction(AbstractItem item, int action, Object extra) {
		// Only action 1, a tap on an option, is handled. The item's grid position (0 to 7) is sent
		// as the chosen option.
		switch (action) {
		case 1:
            int pos = ((SecureAuthAdapter) item).position;

			super.showLoading();
			super.addRequestTag(LoginManager.loginWithVerification(accountName, verifyData.verifyId, pos, this));
			break;
		}
	}
}
