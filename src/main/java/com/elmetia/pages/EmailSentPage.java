/*
 * Confirms that a verification email went to the address passed in extras. The confirm tap moves
 * on to BindEmailSuccessPage, but only when at least five minutes have passed since
 * AppSettings.lastEmailSendingTime, and the whole extras map is handed on.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * 邮箱发送成功
 *
 */
public class EmailSentPage extends BasePage {


	public TextView confirmButton;
	public TextView emailView;
	public String email;
	public final HashMap<String, Object> extras;


	public EmailSentPage(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);
		// extras must not be null and must hold the email as a String under "email".
		this.email = (String) extras.get("email");
		this.extras = extras;
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kt_user_binding_email_send_layout;
		config.pageId = "bind_email_sent";
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.title = context.getString(R.string.kt_bind_email);
		config.titleBarConfig.showBack = true;
		config.clickIds = new int[] {R.id.kryptanium_confrim};
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		confirmButton = (TextView) view.findViewById(R.id.kryptanium_confrim);
		emailView = (TextView) view.findViewById(R.id.kryptanium_title_describe);
		emailView.setText(email);
		super.show();
	}
	@Override
	public void onViewClick(View view) {
		// With no email, a tap does nothing.
		if (!TextUtils.isEmpty(email)) {
			Context context = SdkCore.getCurrentContext();
			// 两次发送邮件至少间隔5分钟
			long time = 300000;
			long current = System.currentTimeMillis();
			long delta  = current - AppSettings.lastEmailSendingTime;
			// A delta of zero or less skips the limit. For example, 90 s after the last send
			// 210000 ms remain, and 210 s / 60 = 3.5, rounded up to 4 minutes.
			if (delta < time && delta > 0) {
				time = time - delta;
				int minutes = (int) Math.ceil(time / 1000L / 60.0f);
				AppUtils.showToast(AppUtils.formatString(context.getString(R.string.kt_send_email_limit), minutes));
			} else {
				// Once the limit is past, the same extras go on to BindEmailSuccessPage.
				super.pushWithoutAnimation(new BindEmailSuccessPage(context, null, extras));
			}
		}
	}
}
