/*
 * Tells the user that resetting the password for a named account failed. The constructor reads the
 * name from the "userName" extra, and onViewCreated writes it into the description text before
 * showing the page.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ResetPasswordFailPage extends BasePage {
	/**
	 * Stays null when no extras are passed; string concatenation then puts the word null inside
	 * the quotes.
	 */
	String userName;

	public ResetPasswordFailPage(Context context, Intent lastIntent, HashMap<String, Object> extras) {
		super(context, lastIntent, extras);
		if (extras != null) {
			this.userName = (String) extras.get("userName");
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_retrievepwd_fail;
		config.pageId = "reset_password_result";
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_reset_password);
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		TextView desText = (TextView) parent.findViewById(R.id.kryptanium_retrievepwd_fail_describe);
		// Region code 0 picks the general failure message, and any other region uses the
		// email-specific one. In both cases the name is wrapped in double quotes, so alice appears
		// as "alice".
		boolean isCN = RegionSettings.getRegionCode() == 0;
		if (isCN) {
			desText.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_reset_password_failure), "\"" + userName + "\""));
		} else {
			desText.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_reset_password_email_failure), "\"" + userName + "\""));
		}
		super.show();
	}
}
