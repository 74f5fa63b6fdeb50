/*
 * Asks for a username or email, queries its status with UserApi.queryAccountStatus, and opens a
 * follow-up page chosen from the reply's "type" and the region code. The optional "data" parameter
 * prefills the field, and "login_settings" is forwarded only to the phone page. accountName
 * carries the trimmed input from the tap to onResult, where it goes to the failure page.
 * Notification 4002 makes the page animate in again.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.cache.Request;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginRequest;
import com.elmetia.notification.Notification;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.LengthRule;
import com.elmetia.form.RuleFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPasswordByAccountPage extends BasePage {
    public String prefillText;
    public LoginRequest loginSettings;//pass to next page;
    public FormValidator submitButton;
    /**
     * Set on each submit tap and read in onResult.
     */
    public String accountName;//email or username;

    public ResetPasswordByAccountPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        if (params != null) {
            loginSettings = (LoginRequest) params.get("login_settings");
            prefillText = (String) params.get("data");
        }
    }

    @Override
    public void configurePage(PageConfig conf) {
        super.configurePage(conf);

        conf.layoutResId = R.layout.kryptanium_domestic_retrievepwd_with_username_or_email;

        conf.pageId = "reset_password_email";

        conf.clickIds = new int[]{
                R.id.kryptanium_domestic_register_button
        };

        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        conf.titleBarConfig.showBack = true;
        conf.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_reset_password);

        conf.eventIds = new int[]{
                4002,
        };
    }

    @Override
    public void onViewClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.kryptanium_domestic_register_button) {
            TextView userNameOrEmail = (TextView) rootView.findViewById(R.id.kryptanium_register_by_username_or_email);

            this.accountName = userNameOrEmail.getText().toString().trim();

            // Input that is empty after trimming, such as only spaces, sends nothing.
            if (!TextUtils.isEmpty(accountName)) {
                showLoading();
                addRequestTag(UserApi.queryAccountStatus(accountName,this));
            }
        }
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        super.onViewCreated(context, rootView);

        this.submitButton = new FormValidator(rootView.findViewById(R.id.kryptanium_domestic_register_button));
        FieldValidator userNameInput = new FieldValidator((TextView) rootView.findViewById(R.id.kryptanium_register_by_username_or_email));
        userNameInput.addRule(RuleFactory.notEmptyRule());
        // The button is tied to input of 2 to 30 characters.
        userNameInput.addRule(new LengthRule(2, 30));
        this.submitButton.addField(userNameInput);
        this.submitButton.refreshState();

        this.show();

        TextView userNameOrEmailAddress = (TextView) rootView.findViewById(R.id.kryptanium_register_by_username_or_email);

        // The prefill from "data" is applied after the validator's refreshState and after show.
        if (!TextUtils.isEmpty(prefillText)) {
            userNameOrEmailAddress.setText(prefillText);
        }
    }

    @Override
    public void onResult(Request request, boolean success, Object data,Object exr) {
        hideLoading();
        if(success){
            boolean isChineseLanguage = false;

            // Only region code 0 takes the three-way branch below; any other region gets either
            // the email reset page or the failure page.
            int region = RegionSettings.getRegionCode();

            if(region == 0){
                isChineseLanguage = true;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();

            JSONObject jo = (JSONObject) data;
            int type = jo.optInt("type");
            // "value" is passed as the email for type 1 and as the phone number for type 2.
            String phone = jo.optString("value");

            if(isChineseLanguage){
                // Region 0: type 0 opens the failure page with accountName, type 1 the email-sent
                // page, and type 2 the phone page with the number and login settings; any other
                // type opens nothing, with loading already hidden.
                if(type == 0){
                    params.put("userName", accountName);
                    ResetPasswordFailPage page = (ResetPasswordFailPage) new ResetPasswordFailPage(context, null, params);
                    this.openPage(context, page);
                }else if(type == 1){
                    params.put("email", phone);
                    ResetPasswordEmailSentPage page = (ResetPasswordEmailSentPage) new ResetPasswordEmailSentPage(context, null, params);
                    this.openPage(context, page);
                }else if(type == 2){
                    params.put("login_settings", loginSettings);
                    params.put("phoneNumber", phone);
                    ResetPasswordByPhonePage page = (ResetPasswordByPhonePage) new ResetPasswordByPhonePage(context, null, params);
                    this.openPage(context, page);
                }

            }else{
                // Outside region 0, every type except 1, type 2 included, ends on the failure
                // page.
                if (type == 1) {
                    params.put("email", phone);
                    ResetPasswordEmailSentPage page = (ResetPasswordEmailSentPage) new ResetPasswordEmailSentPage(context, null, params);
                    this.openPage(context, page);
                } else {
                    params.put("userName", accountName);
                    ResetPasswordFailPage page = (ResetPasswordFailPage) new ResetPasswordFailPage(context, null, params);
                    this.openPage(context, page);
                }
            }
        } else {
            PageUtils.showKTError(exr);
        }
    }

    @Override
    public void onNotification(Notification event) {
        super.onNotification(event);
        if (event.matchesId(4002)) {
            animateIn(context);
        }
    }
}
