/*
 * Resets a password with an SMS code for the number passed as "phoneNumber", on top of
 * PhoneLoginBase, which receives the view ids and send code type 2 set in the constructor.
 * onViewClick splits the number into area code and local part before passing the click to the base
 * class, then on the next button checks the password rule and calls UserApi.resetPasswordBySms. A
 * successful reply switches to UsernameLoginPage, and the number on screen is masked by
 * maskPhoneNumber.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ResetPasswordByPhonePage extends PhoneLoginBase {

    public String phoneNumber;
    /**
     * Tag of the reset request; onResult compares request.tag with it after the base class has
     * seen the reply.
     */
    public int requestId;

    public ResetPasswordByPhonePage(Context context, Intent intent, HashMap<String, Object> params) {

        super(context, intent, params);

        this.sendCodeViewId = R.id.kryptanium_phone_retrievepwd_get_verifycode;
        this.codeViewId = R.id.kryptanium_phone_retrievepwd_verifycode;
        this.submitViewId = R.id.kryptanium_phone_retrievepwd_next;
        this.phoneViewId = R.id.kryptanium_phone_retrievepwd_phonenumber;
        this.passwordViewId = R.id.kryptanium_phone_retrievepwd_password;
        this.sendCodeType = 2;
        if (params != null) {
            phoneNumber = (String) params.get("phoneNumber");
        }
    }

    @Override
    public void configurePage(PageConfig conf) {

        super.configurePage(conf);

        conf.layoutResId = R.layout.kryptanium_domestic_retrievepwd_with_phone;

        conf.pageId = "reset_password_phone";

        conf.clickIds = new int[]{
                R.id.kryptanium_phone_retrievepwd_next,
                R.id.kryptanium_phone_retrievepwd_countrycode,
                R.id.kryptanium_phone_retrievepwd_get_verifycode
        };

        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        conf.titleBarConfig.showBack = true;
        conf.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_reset_password);
    }

    @Override
    public void onViewClick(View view) {

        int viewId = view.getId();

        // Set before super.onViewClick runs so that the value is already in place for it. The part
        // after the first "-" is used, e.g. "86-5551234" gives "5551234", and the part before it
        // is the area code; without one, the area code of the country shown is used.
        String areaCode = countryInfo != null ? countryInfo.areaCode : null;
        if(!TextUtils.isEmpty(phoneNumber)) {
            int index = phoneNumber.indexOf("-");

            if (index > 0) {
                areaCode = phoneNumber.substring(0, index);
                this.verificationScene = phoneNumber.substring(index + 1);
            } else {
                this.verificationScene = phoneNumber;
            }
        }

        super.onViewClick(view);

        if (viewId == R.id.kryptanium_phone_retrievepwd_next) {
            TextView passwordView = (TextView) this.rootView.findViewById(passwordViewId);
            String password = passwordView.getText().toString();

            TextView codeView = (TextView) this.rootView
                    .findViewById(codeViewId);
            String code = codeView.getText().toString();

            // A password failing the rule check sends nothing.
            if (Tools.checkPasswordRule(context, password)) {

                // Without a phone parameter, verificationScene keeps whatever value the base class
                // holds.
                requestId = UserApi.resetPasswordBySms(areaCode, verificationScene,password, code, this);
                this.addRequestTag(requestId);
            }
        }
    }

    @Override
    public void onResult(Request request, boolean success, Object data,Object exr) {
        super.onResult(request, success, data,exr);

        if (requestId == request.tag) {
            if (success) {
                // The default navigator switches to UsernameLoginPage, and then a success toast is
                // shown.
                this.getDefaultNavigator().switchTo(context, UsernameLoginPage.class, null, null);
                AppUtils.showToast(context.getResources().getString(
                        R.string.kt_update_success));
            } else {
                PageUtils.showKTError(exr);
            }
        }
    }

    /**
     * Example: "86-5551234567" splits into "86" and "5551234567"; start is (10 - 4) / 2 = 3, so
     * characters 3 to 6 become "****", giving "86 555****567". A "-" at index 0 is not taken as a
     * separator.
     */
    public String maskPhoneNumber(String phoneNumber, boolean maskedFourCharacter) {

        int index = phoneNumber.indexOf("-");
        String areaCode = null;

        if (index > 0) {
            areaCode = phoneNumber.substring(0, index);
            index++;
            phoneNumber = phoneNumber.substring(index);
        }

        int start = (phoneNumber.length() - 4) / 2;

        if (maskedFourCharacter) {
            StringBuilder b = new StringBuilder(phoneNumber);
            b.replace(start, start + 4, "****");

            if (TextUtils.isEmpty(areaCode)) {
                return b.toString();
            } else {
                return areaCode + " " + b.toString();
            }
        } else {
            if (TextUtils.isEmpty(areaCode)) {
                return phoneNumber;
            } else {
                return areaCode + " " + phoneNumber;
            }
        }
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        TextView phoneNumberView ;

        super.onViewCreated(context, rootView);

        phoneNumberView = (TextView) rootView.findViewById(R.id.kryptanium_phone_retrievepwd_phonenumber);

        // The view may be absent from the layout; when it is present, the number is shown masked,
        // with a space in place of the dash.
        if (phoneNumberView != null && !TextUtils.isEmpty(this.phoneNumber)) {
            phoneNumberView.setText(maskPhoneNumber(this.phoneNumber, true));
        }

        this.show();
    }

}
