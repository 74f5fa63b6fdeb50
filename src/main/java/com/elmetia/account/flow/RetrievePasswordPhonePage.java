/*
 * Resets a password through an SMS code. The user enters a phone number, the code and a new
 * password, and the page sends them to UserApi.resetPasswordBySms. The constructor gives
 * PhoneLoginBase this page's view IDs and send-code type 2, and reads an optional phone number and
 * country code from the extras, which onViewCreated prefills. onResult first lets the base class
 * handle each result, then reacts only to the request whose tag is stored in pendingRequestId2.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.cache.Request;
import com.elmetia.context.PhoneAreaCodes;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class RetrievePasswordPhonePage extends PhoneLoginBase {
	/**
	 * Holds the tag of the latest reset request. onResult compares each incoming request tag with
	 * it to pick out the reset response.
	 */
	public int pendingRequestId2;
	public String phoneNumber;
	public String countryCode;

	public RetrievePasswordPhonePage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		this.sendCodeViewId = R.id.kryptanium_phone_retrievepwd_get_verifycode;
		this.codeViewId = R.id.kryptanium_phone_retrievepwd_verifycode;
		this.countryCodeViewId = R.id.kryptanium_phone_retrievepwd_countrycode;
		this.submitViewId = R.id.kryptanium_phone_retrievepwd_next;
		this.phoneViewId = R.id.kryptanium_phone_retrievepwd_number;
		this.passwordViewId = R.id.kryptanium_phone_retrievepwd_password;
		// Send-code type 2 is used for this flow; the register page uses 0.
		this.sendCodeType = 2;
		if (extras != null) {
			this.phoneNumber = (String) extras.get("cellPhoneNumber");
			this.countryCode = (String) extras.get("countryCode");
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_retrievepwd_with_phone;
		config.pageId = "reset_password_phone";
		config.clickIds = new int[] { R.id.kryptanium_phone_retrievepwd_next, R.id.kryptanium_phone_retrievepwd_countrycode, R.id.kryptanium_phone_retrievepwd_get_verifycode };
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_reset_password);
	}

	@Override
	public void onViewClick(View v) {
		int viewId = v.getId();
		// As on the register page, the typed phone number goes into verificationScene before the
		// base class handles the send-code click.
		if (viewId == R.id.kryptanium_phone_retrievepwd_get_verifycode) {
			TextView phoneEditView = (TextView) contentView.findViewById(phoneViewId);
			verificationScene = phoneEditView.getText().toString();
		}
		super.onViewClick(v);
		if (viewId == R.id.kryptanium_phone_retrievepwd_next) {
			TextView phoneEditView = (TextView) contentView.findViewById(phoneViewId);
			String phone = phoneEditView.getText().toString();
			TextView passwordEditView = (TextView) contentView.findViewById(passwordViewId);
			String password = passwordEditView.getText().toString();
			// The password rule is checked first, and a failing password sends nothing. When
			// countryInfo is null, a null area code is sent rather than the call being skipped.
			if (Tools.checkPasswordRule(context, password)) {
				TextView verifyEditView = (TextView) contentView.findViewById(codeViewId);
				pendingRequestId2 = UserApi.resetPasswordBySms(countryInfo != null ? countryInfo.areaCode : null, phone, password, verifyEditView.getText().toString(), this);
				super.addRequestTag(pendingRequestId2);
			}
		}
	}

	@Override
	public void onResult(Request request, boolean success, Object returnValue, Object param) {
		super.onResult(request, success, returnValue, param);
		if (pendingRequestId2 == request.tag) {
			if (success) {
				// Success calls animateIn and shows the update-success toast; failure passes the
				// error param to PageUtils.showKTError.
				super.animateIn(context);
				AppUtils.showToast(context.getResources().getString(R.string.kt_update_success));
			} else {
				PageUtils.showKTError(param);
			}
		}
	}

	@Override
	public void onViewCreated(Context context, View parent) {
		super.onViewCreated(context, parent);
		// When the extra holds a country code, the matching entry is looked up and the country
		// code view is refreshed. An empty or missing code leaves countryInfo as it was.
		if (!TextUtils.isEmpty(countryCode)) {
			countryInfo = PhoneAreaCodes.findByAreaCode(context, countryCode);
			refreshCountryCode();
		}
		TextView textView = (TextView) parent.findViewById(R.id.kryptanium_phone_retrievepwd_number);
		// Prefills the number field from the "cellPhoneNumber" extra.
		textView.setText(phoneNumber);
		super.show();
	}
}
