/*
 * Shows the outcome of a failed security check on a stored account and lets the user retry, back
 * out or switch user. SecureVerifyPage opens it with the Account and the login settings, and the
 * remaining-attempts text is worked out from the account's fail count. Backing out, choosing
 * another user and loadMessages all remove pages through loginSettings.host and post event 4022.
 * This page and SecureVerifyPage both react to 4022 by calling animateIn.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginRequest;
import com.elmetia.model.Account;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class SecureVerifyFailPage extends BasePage {
	public Account userModel;
	/**
	 * Read once in the constructor from the Account; onViewCreated turns it into the number of
	 * remaining attempts.
	 */
	public int failedCount;
	LoginRequest loginSettings;

	public SecureVerifyFailPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			userModel = (Account) extras.get("login_usermodel");
			failedCount = userModel.getFailCount();
			loginSettings = (LoginRequest) extras.get("login_settings");
		}
	}

	@Override
	public void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesId(4002) || n.matchesId(4022)) {
			super.animateIn(context);
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		// The close button is hidden, so the retry, back-out and other-user views are the ways
		// out.
		config.hideCloseButton = true;
		config.layoutResId = R.layout.kryptanium_secure_authentication_failure_layout;
		config.pageId = "localuser_verify_failed";
		config.clickIds = new int[] { R.id.kryptanium_secure_authentication_failed_again, R.id.kryptanium_secure_authentication_failed_backout, R.id.kryptanium_secure_authentication_failed_other_user };
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.title = context.getResources().getString(R.string.kt_security_verification);
		config.titleBarConfig.hasLeftButton = true;
		config.eventIds = new int[] { 4002, 4022 };
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		TextView mistakeTextView = (TextView) parent.findViewById(R.id.kryptanium_secure_authentication_failed_textview);
		TextView otherUserTextView = (TextView) parent.findViewById(R.id.kryptanium_secure_authentication_failed_other_user);
		LinearLayout mistakeLayout = (LinearLayout) parent.findViewById(R.id.kryptanium_secure_authentication_failed_layout);
		String failedString = mistakeTextView.getText().toString();
		// With two allowed failures, a failedCount of 0 gives 2 remaining and a failedCount of 1
		// gives 1. The text is formatted with (remaining, allowed) as its arguments.
		int allowedFailures = 2;
		int remainingAttempts = allowedFailures - failedCount;//用户剩余的机会
		mistakeTextView.setText(AppUtils.formatWithArgs(failedString, new Object[] { Integer.valueOf(remainingAttempts), Integer.valueOf(allowedFailures) }));

		// When no failure is recorded (remaining equals allowed), the other-user option is shown
		// instead of the mistake count. Any recorded failure shows the count and hides that
		// option.
		if (remainingAttempts == allowedFailures)
		{
			otherUserTextView.setVisibility(View.VISIBLE);
			mistakeLayout.setVisibility(View.GONE);
		} else {
			mistakeLayout.setVisibility(View.VISIBLE);
			otherUserTextView.setVisibility(View.GONE);
		}
		super.show();
	}

	@Override
	public void onViewClick(View v) {
		int id = v.getId();
		// Retry only calls animateIn on this page.
		if (id == R.id.kryptanium_secure_authentication_failed_again) {
			super.animateIn(context);
		} else if (id == R.id.kryptanium_secure_authentication_failed_backout || id == R.id.kryptanium_secure_authentication_failed_other_user) {
            // Pages are removed through the login host first, and then event 4022 is posted.
            super.removePage(loginSettings.host);
			NotificationCenter.postNotification(new Notification(4022));
		}
	}

    @Override
    public void loadMessages(Context context) {
        super.removePage(loginSettings.host);
        NotificationCenter.postNotification(new Notification(4022));
    }
}
