/*
 * Logs a user in with phone number and password, using PhoneLoginBase's validated form and country
 * picker. The constructor sets the base view ids, and onViewCreated fills in the last used region
 * and number from LoginManager. The login click sends countryInfo, number and password to
 * LoginManager.loginWithPhone. onLoginResult hands success to LoginManager.completeLogin. After
 * repeated 150202 failures on the same number, it offers a ConfirmDialog whose positive button
 * runs onClick to open RetrievePasswordPhonePage.
 */
package com.elmetia.account.flow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.common.AppUtils;
import com.elmetia.context.PhoneAreaCodes;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.ConfirmDialog;

import java.util.HashMap;

/**
 * Phone Number/Password login
 *
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PhoneLoginPage extends PhoneLoginBase
        implements DialogInterface.OnClickListener, KTAccountManager.KTLoginListener {
    /**
     * Handed to follow-up pages under "login_settings", or under "settings" for UsernameLoginPage.
     */
    public LoginRequest loginSettings;
    /**
     * Number from the latest 150202 failure. It is cleared in initialize.
     */
    public String lastPhoneNumber;
    /**
     * Counts 150202 failures on any number and goes back to 0 only when the retrieve dialog is
     * shown.
     */
    public int    failedLoginCount = 0;
    public EditText phoneInput;
    final boolean isApi12OrAbove = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;

    public PhoneLoginPage(Context context, Intent intent,
            HashMap<String, Object> argsMap) {
        super(context, intent, argsMap);
        // argsMap must be non-null. The ids are set here because PhoneLoginBase.onViewCreated
        // reads them. sendCodeViewId and codeViewId stay 0, so this page has no send-code
        // button or extra field.
        loginSettings = (LoginRequest) argsMap.get("login_settings");
        countryCodeViewId = R.id.kryptanium_phonelogin_countrycode;
        submitViewId = R.id.kryptanium_phonelogin_login;
        phoneViewId = R.id.kryptanium_phonelogin_number;
        passwordViewId = R.id.kryptanium_phonelogin_password;
    }

    @Override
    public void configurePage(PageConfig configs) {
        super.configurePage(configs);
        configs.layoutResId = R.layout.kryptanium_login_with_phone;
        configs.pageId = "login_phone";
        configs.clickIds = new int[] { R.id.kryptanium_phonelogin_login,
                R.id.kryptanium_phonelogin_forgetpassword,
                R.id.kryptanium_phonelogin_usernamelogin,
                R.id.kryptanium_phonelogin_countrycode };
        // The title bar is left out when SSO is enabled and flow is not 1.
        boolean hideTitleBar = LoginManager.isSsoEnabled() && loginSettings.flow != 1;
        if (!hideTitleBar) {
            configs.titleBarConfig = new TitleBarConfig();
            configs.titleBarConfig.showBack = true;
            configs.titleBarConfig.title = SdkCore.getCurrentContext()
                    .getString(R.string.kt_login_with_phonenumber);
        }
        configs.eventIds = new int[] { 4009 };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Runs after super.onViewCreated, so a stored region overrides the locale country.
        // refreshCountryCode clears the inputs, which is why the saved number is filled in
        // afterwards.
        String regionCode = LoginManager.getLastLoginPhoneRegionCode();
        if (!TextUtils.isEmpty(regionCode)) {
            countryInfo = PhoneAreaCodes.findByAreaCode(context, regionCode);
            refreshCountryCode();
        }
        String phoneNumber = LoginManager.getLastLoginPhoneNumber();
        phoneInput = (EditText) view.findViewById(R.id.kryptanium_phonelogin_number);
        if (phoneNumber != null) {
            phoneInput.setText(phoneNumber);
            if (isApi12OrAbove) {
            }
        }

        super.show();
    }

    @Override
    public void initialize(Context context) {
        lastPhoneNumber = null;
        super.initialize(context);
    }

    @Override
    public void onViewClick(View view) {
        // The base class handles the country-code click, which is also listed in clickIds.
        super.onViewClick(view);
        int id = view.getId();
        if (id == R.id.kryptanium_phonelogin_login) {
            ViewUtils.hideKeyboard(contentView);
            View mainContentView = contentView;
            String phoneNumber = ((EditText) mainContentView
                    .findViewById(R.id.kryptanium_phonelogin_number)).getEditableText()
                    .toString();
            String password = ((EditText) mainContentView
                    .findViewById(R.id.kryptanium_phonelogin_password)).getEditableText()
                    .toString();
            super.showLoading();
            // The login request tag is registered, and the loading indicator stays up until
            // onLoginResult.
            super.addRequestTag(LoginManager.loginWithPhone(countryInfo,
                    phoneNumber, password, this));
        } else if (id == R.id.kryptanium_phonelogin_forgetpassword) {
            // The current number and area code are passed on, so the retrieve-password page
            // receives what the user typed.
            String phoneNumber = phoneInput.getText().toString();
            HashMap<String, Object> argsMap = new HashMap<String, Object>();
            argsMap.put("login_settings", loginSettings);
            // countryInfo may be null when neither the locale nor a stored region matched.
            if (countryInfo != null) {
                argsMap.put("countryCode", countryInfo.areaCode);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                argsMap.put("cellPhoneNumber", phoneNumber);
            }
            RetrievePasswordPhonePage retrievePassword = new RetrievePasswordPhonePage(
                    context, null, argsMap);
            openPage(context, retrievePassword);
        } else if (id == R.id.kryptanium_phonelogin_usernamelogin) {
            HashMap<String, Object> argsMap = new HashMap<String, Object>();
            argsMap.put("settings", loginSettings);
            UsernameLoginPage usernameLoginPage = new UsernameLoginPage(context, null,
                    argsMap);
            // Username login replaces this page, which closes, whereas forgot-password leaves it
            // open underneath.
            openPage(context, usernameLoginPage);
            super.animateOut(context);
        }
    }

    @Override
    public void onLoginResult(boolean result,  KTUser user, KTError error) {
        // The number is read before branching so a failure can compare it with lastPhoneNumber.
        String phoneNumber = ((EditText) contentView
                .findViewById(R.id.kryptanium_phonelogin_number)).getEditableText().toString();
        super.hideLoading();
        if (result) {
            if (ElmeTia.isShowing()) {
                AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext()
                        .getString(R.string.kt_login_welcome), user.getNickname()));
            }
            LoginManager.completeLogin(context, loginSettings, this);
        } else {
            // Example: the first 150202 failure on number A sets the count to 1, stores A and
            // shows a toast. A second failure on A sets the count to 2, matches A, resets the
            // count and shows the dialog. Other error codes only show a toast and leave the
            // counter alone.
            if (error.code == 150202) {
                failedLoginCount++;
                if (phoneNumber.equals(lastPhoneNumber)) {
                    if (failedLoginCount >= 2) {
                        failedLoginCount = 0;
                        Context context = this.context;
                        ConfirmDialog dialog = new ConfirmDialog(context,
                                R.layout.kryptanium_dialog);
                        dialog.setMessage(context
                                .getString(R.string.kt_warning_retrieve_password_after_login_failure));
                        dialog.setNegativeButton(context.getString(R.string.kt_cancel), null);
                        // This page is the positive-button listener, so choosing retrieve runs
                        // onClick.
                        dialog.setPositiveButton(context.getString(R.string.kt_retrieve_password),
                                this);
                        dialog.show();

                    } else {
                        AppUtils.showToast(error.description);
                    }
                } else {
                    lastPhoneNumber = phoneNumber;
                    AppUtils.showToast(error.description);
                }
            } else {
                AppUtils.showToast(error.description);
            }

        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rebuilds the same arguments as the forgot-password click from the number currently
        // entered. which is not checked, since only the positive button has a listener.
        String phoneNumber = ((EditText) contentView
                .findViewById(R.id.kryptanium_phonelogin_number)).getEditableText().toString();
        HashMap<String, Object> argsMap = new HashMap<String, Object>();
        argsMap.put("login_settings", loginSettings);
        if (countryInfo != null) {
            argsMap.put("countryCode", countryInfo.areaCode);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            argsMap.put("cellPhoneNumber", phoneNumber);
        }
        RetrievePasswordPhonePage retrievePage = new RetrievePasswordPhonePage(context,
                null, argsMap);
        super.openPage(context, retrievePage);
    }
}
