/*
 * Logs in with a username (an email outside region 0) and a password, and offers links to password
 * reset and phone login. onViewCreated wires a FormValidator over the two fields, prefills the
 * last username or email, and hides the phone link outside region 0. The login click checks the
 * password length and calls LoginManager.loginWithPassword. onLoginResult either completes the
 * login or counts wrong-password errors; after repeated errors for the same name it offers
 * password reset through a ConfirmDialog whose positive button calls onClick here.
 */
package com.elmetia.account.flow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.RuleFactory;
import com.elmetia.widget.ConfirmDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(5)
public class UsernameLoginPage extends BasePage implements DialogInterface.OnClickListener, KTAccountManager.KTLoginListener {
	/**
	 * Counts error 150202 results; it goes back to 0 after the reset dialog is shown.
	 */
	public int failCount = 0;
	/**
	 * Holds the username of the last wrong-password attempt; initialize clears it.
	 */
	public String lastUsername;
	public boolean isChinaRegion;
	public FormValidator validator;
	public LoginRequest settings;
	public EditText usernameEdit;

	public UsernameLoginPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// Reads the "settings" key, not "login_settings", and extras must not be null here. The
		// value is forwarded as "login_settings" to the pages opened from here.
		settings = (LoginRequest) extras.get("settings");
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_login_with_username;
		config.pageId = "login_username";
		config.clickIds = new int[] { R.id.kryptanium_usernamelogin_login, R.id.kryptanium_usernamelogin_forgetpassword,
		        R.id.kryptanium_usernamelogin_to_phonelogin };

		// The title bar appears unless SSO is enabled, but flow 1 always gets one.
		boolean hasTitleBar = !LoginManager.isSsoEnabled() || settings.flow == 1;
		if (hasTitleBar) {
			config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
			config.titleBarConfig.showBack = true;
			config.titleBarConfig.title = context.getString(R.string.kt_login_with_username);
		}
		config.eventIds = new int[] { 4009 };
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		isChinaRegion = RegionSettings.getRegionCode() == 0;
		// The validator is tied to the login button; refreshState runs at the end, once both
		// fields are set up and prefilled.
		validator = new FormValidator(parent.findViewById(R.id.kryptanium_usernamelogin_login));
		FieldValidator username = new FieldValidator((TextView) parent.findViewById(R.id.kryptanium_usernamelogin_username));
		username.addRule(RuleFactory.usernameRule());
		FieldValidator passwordEdit = new FieldValidator((TextView) parent.findViewById(R.id.kryptanium_usernamelogin_password));
		PageUtils.addPasswordRules(passwordEdit);
		validator.addField(username);
		validator.addField(passwordEdit);
		TextView phoneLoginTextView = (TextView) parent.findViewById(R.id.kryptanium_usernamelogin_to_phonelogin);
		usernameEdit = (EditText) parent.findViewById(R.id.kryptanium_usernamelogin_username);
		// Outside region 0, phone login is hidden and the username field gets the
		// username-or-email hint.
		if (!isChinaRegion) {
			phoneLoginTextView.setVisibility(View.GONE);
			usernameEdit.setHint(R.string.kt_reset_enter_username_with_email);
		}

		if (usernameEdit != null) {
			String lastUsername;
			// Region 0 prefills the last login username; other regions prefill the last login
			// email.
			if (isChinaRegion) {
				lastUsername = LoginManager.getLastLoginUsername();
			} else {
				lastUsername = LoginManager.getLastLoginEmail();
			}
			if (!TextUtils.isEmpty(lastUsername)) {
				// a stored "ID" followed only by digits is not prefilled
				if (lastUsername.startsWith("ID")) {
					// For example, "ID1234" leaves "1234", which matches [0-9]* and clears the
					// field. "ID" alone leaves "", which also matches. "IDabc" is prefilled as it
					// is.
					String userId = lastUsername.substring(2);
					Pattern p = Pattern.compile("[0-9]*");
					Matcher m = p.matcher(userId);
					if (m.matches()) {
						usernameEdit.setText("");
					} else {
						usernameEdit.setText(lastUsername);
					}
				} else {
					usernameEdit.setText(lastUsername);
				}
			}
		}
		EditText passwordEdit2 = (EditText) parent.findViewById(R.id.kryptanium_usernamelogin_password);
		// Uses the default typeface while keeping the password masked.
		passwordEdit2.setTypeface(Typeface.DEFAULT);
		passwordEdit2.setTransformationMethod(new PasswordTransformationMethod());
		validator.refreshState();
		super.show();
	}

	@Override
	public void initialize(Context context) {
		lastUsername = null;
		super.initialize(context);
	}

	@Override
	public void onViewClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.kryptanium_usernamelogin_login) {
			ViewUtils.hideKeyboard(this.contentView);
			View parentView = this.contentView;
			EditText usernameEditView = (EditText) parentView.findViewById(R.id.kryptanium_usernamelogin_username);
			String username = usernameEditView.getEditableText().toString();
			EditText passwordEditView = (EditText) parentView.findViewById(R.id.kryptanium_usernamelogin_password);
			String password = passwordEditView.getEditableText().toString();
			// The length must be 6 to 18 characters inclusive. With 5 or 19 characters, the rule
			// toast is shown with 6 and 18 and no request is sent.
			if (password.length() <= 18 && password.length() >= 6) {
				showLoading();
				addRequestTag(LoginManager.loginWithPassword(username, password, this));
			} else {
				AppUtils.showToast(AppUtils.formatWithArgs(context.getString(R.string.kt_rule_password), new Object[] { Integer.valueOf(6), Integer.valueOf(18) }));
			}
		} else if (viewId == R.id.kryptanium_usernamelogin_forgetpassword) {
			// Opens the reset page, passing the typed name as "data" only when it is non-empty;
			// the dialog's onClick below does the same.
			String username = usernameEdit.getText().toString();
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("login_settings", settings);
			if (!TextUtils.isEmpty(username)) {
				extras.put("data", username);
			}
			ResetPasswordByAccountPage currentPage = new ResetPasswordByAccountPage(context, null, extras);
			super.openPage(context, currentPage);

		} else if (viewId == R.id.kryptanium_usernamelogin_to_phonelogin) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("login_settings", settings);
			PhoneLoginPage currentPage = new PhoneLoginPage(context, null, extras);
			super.openPage(context, currentPage);
			// Switching to phone login also animates this page out, unlike the forgot-password
			// path.
			super.animateOut(context);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String username = usernameEdit.getText().toString();
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("login_settings", settings);
		if (!TextUtils.isEmpty(username)) {
			extras.put("data", username);
		}
		ResetPasswordByAccountPage currentPage = new ResetPasswordByAccountPage(context, null, extras);
		super.openPage(context, currentPage);
	}

	@Override
	public void onLoginResult(boolean success, KTUser user, KTError error) {
		EditText usernameEdit = (EditText) contentView.findViewById(R.id.kryptanium_usernamelogin_username);
		String username = usernameEdit.getEditableText().toString();
		super.hideLoading();
		if (success) {
			// The welcome toast appears only while ElmeTia.isShowing() is true; completeLogin runs
			// either way.
			if (ElmeTia.isShowing()) {
				AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_login_welcome), user.getNickname()));
			}
			LoginManager.completeLogin(context, settings, this);
		} else if (error.code == 150202) {
			failCount++;
			if (username.equals(lastUsername)) {
				if (failCount >= 2) {
					ConfirmDialog dialog = new ConfirmDialog(context, R.layout.kryptanium_dialog);
					dialog.setMessage(context.getString(R.string.kt_warning_retrieve_password_after_login_failure));
					dialog.setNegativeButton(context.getString(R.string.kt_cancel), null);
					dialog.setPositiveButton(context.getString(R.string.kt_retrieve_password), this);
					dialog.show();
					failCount = 0;
				} else {
					AppUtils.showToast(error.description);
				}
			} else {
				lastUsername = username;
				AppUtils.showToast(error.description);
			}
		} else {
			AppUtils.showToast(error.description);
		}
	}
}
