/*
 * Registers a new account with a phone number, verification code and password, then moves the user
 * on to completing their profile. The constructor gives PhoneLoginBase this page's view IDs, and
 * the base class handles the send-code and country-code clicks. onViewClick adds the register step
 * after the base class has handled the click. The register call reports back through
 * onLoginResult, which opens CompleteProfilePage with the same login settings on success or shows
 * the error text otherwise. Event 4002 makes the page call animateIn.
 */
package com.elmetia.account.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class RegisterPhonePage extends PhoneLoginBase implements KTAccountManager.KTLoginListener, KTLinkableTextView.OnLinkClickListener {
	public KTLinkableTextView privacyTextView;
	/**
	 * Read from the "login_settings" extra. Its flow field is read in onViewCreated, and the
	 * object is passed on to CompleteProfilePage after registration.
	 */
	public LoginRequest loginSettings;

	public RegisterPhonePage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginRequest) extras.get("login_settings");
		}
		// The shared phone-flow logic in PhoneLoginBase finds its fields through these IDs, so
		// each must match a view in the kryptanium_register_with_phone layout set in
		// configurePage.
		this.sendCodeViewId = R.id.kryptanium_phoneregister_get_verifycode;
		this.codeViewId = R.id.kryptanium_phoneregister_verifycode;
		this.countryCodeViewId = R.id.kryptanium_phoneregister_countrycode;
		this.submitViewId = R.id.kryptanium_phoneregister_register;
		this.phoneViewId = R.id.kryptanium_phoneregister_number;
		// Send-code type 0 is used here; the password-reset page uses 2.
		this.sendCodeType = 0;
		this.passwordViewId = R.id.kryptanium_phoneregister_password;
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_register_with_phone;
		config.pageId = "register_phone";
		// Only these three views get click callbacks. The privacy link is handled separately
		// through KTLinkableTextView.
		config.clickIds = new int[] { R.id.kryptanium_phoneregister_register, R.id.kryptanium_phoneregister_countrycode, R.id.kryptanium_phoneregister_get_verifycode };
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_register_with_phonenumber);
		// Event 4002 is the one onNotification reacts to.
		config.eventIds = new int[] { 4002 };
	}

	@Override
	public void onViewClick(View v) {
		int viewId = v.getId();
		// The typed phone number goes into verificationScene before super.onViewClick runs, so the
		// base handling of the send-code click sees the current number.
		if (viewId == R.id.kryptanium_phoneregister_get_verifycode) {
			TextView phoneEditView = (TextView) contentView.findViewById(phoneViewId);
			verificationScene = phoneEditView.getText().toString();
		}
		super.onViewClick(v);
		// Register is handled after the base class, which also receives this click. The password
		// must pass Tools.checkPasswordRule; otherwise no request is sent and no loading indicator
		// appears.
		if (viewId == R.id.kryptanium_phoneregister_register) {
			TextView phoneEditView = (TextView) contentView.findViewById(phoneViewId);
			String phone = phoneEditView.getText().toString();
			TextView verifyPhoneEditView = (TextView) contentView.findViewById(codeViewId);
			String verifyCode = verifyPhoneEditView.getText().toString();
			TextView passwordEditView = (TextView) contentView.findViewById(passwordViewId);
			String password = passwordEditView.getText().toString();
			if (Tools.checkPasswordRule(context, password)) {
				showLoading();
				// The returned tag is registered with the page, and the outcome arrives through
				// onLoginResult.
				addRequestTag(LoginManager.registerWithPhone(countryInfo, phone, password, verifyCode, this));
			}
		}
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		Activity activity = (Activity) context;
		if (loginSettings.flow == 1) {
			LinearLayout.LayoutParams prams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			prams.setMargins(0, ViewUtils.dpToPx(this.context, 8.0F), 0, 0);
			prams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        
		// The submit button state is refreshed once the fields exist and before the page is shown.
		submitButton.refreshState();
		
		privacyTextView = (KTLinkableTextView) parent.findViewById(R.id.kryptanium_phoneregister_privacy);
		String text = activity.getString(R.string.kt_terms_agreement);
		String textKey = activity.getString(R.string.kt_terms_agreement_link);
		// The link key and listener are set up before the text is applied. Taps on the link arrive
		// in onPrivacyLinkClick.
		privacyTextView.setLinkText(textKey);
		privacyTextView.linkClickListener = this;
		privacyTextView.setLinkableText(text);
		
		// The page is shown only after the privacy text and its link listener are in place.
		super.show();
	}

	@Override
	public void onPrivacyLinkClick(View v, String linkName) {
		// The keyboard is hidden before the terms page opens, and the tag returned by
		// showTermsAgreement is registered like any request tag.
		ViewUtils.hideKeyboard(contentView);
		addRequestTag(PageUtils.showTermsAgreement(this.context, this));
		privacyTextView.invalidate();
	}

	@Override
	public void onNotification(Notification n) {
		super.onNotification(n);
		if (n.matchesId(4002)) {
			super.animateIn(context);
		}
	}

	@Override
	public void onLoginResult(boolean success, KTUser user, KTError error) {
		super.hideLoading();
		// On success, the same login settings go on to CompleteProfilePage. On failure, only a
		// toast with the error description appears and the user stays on this page.
		if (success) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("login_settings", loginSettings);
			CompleteProfilePage currentPage = new CompleteProfilePage(context, null, extras);
			super.openPage(context, currentPage);
		} else {
			AppUtils.showToast(error.description);
		}
	}
}
