/*
 * Sends an activation email to the address in the edit field, which starts out as the login user's
 * email. A different address first goes through UserApi.checkBindAccount, then bindAccount, then
 * sendActivationEmail, with each step started from onResult of the one before, while the current
 * address goes straight to sendActivationEmail. The three request id fields tell replies apart by
 * request.tag. AppSettings.lastEmailSendingTime, also written by EmailRegisterPage, limits sending
 * to once every 300000 ms.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.user.api.UserApi;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AppSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.RuleFactory;
import com.elmetia.widget.KTClearableEditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * email verify page
 *
 * <p>email verify feature page,include send button, input and so on</p>
 */
public class EmailVerifyPage extends BasePage {

    public FormValidator sendButton;
    /**
     * Tags of the latest request for each step, compared with request.tag in onResult; each is 0
     * until its step starts.
     */
    int checkEmailRequestId;
    int sendCodeRequestId;
    int verifyCodeRequestId;

    public EmailVerifyPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    @Override
    public void configurePage(PageConfig conf) {
        super.configurePage(conf);

        conf.layoutResId = R.layout.kt_email_verify;
        conf.pageId = "verify_email";
        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        conf.titleBarConfig.showBack = true;
        conf.clickIds = new int[]{R.id.kt_send};
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        super.onViewCreated(context, rootView);

        this.sendButton = new FormValidator(rootView.findViewById(R.id.kt_send));

        UserInfo2 userInfo = LoginManager.getLoginUser();

        KTClearableEditText ktClearableEditText = ((KTClearableEditText) rootView.findViewById(R.id.kt_edit));
        // Requires a login user; its email becomes the default target.
        ktClearableEditText.setText(userInfo.email);

        FieldValidator emailInput = new FieldValidator(ktClearableEditText);
        emailInput.addRule(RuleFactory.notEmptyRule());

        this.sendButton.addField(emailInput);
        this.sendButton.refreshState();

        this.show();
    }

    @Override
    public void onViewClick(View v) {

        if (v.getId() == R.id.kt_send) {
            long lastSendingTime = System.currentTimeMillis() - AppSettings.lastEmailSendingTime;
            // at most one email every five minutes
            if (lastSendingTime < 300000L) {
                // Example: 90000 ms elapsed leaves 210000 ms; dividing by 1000 with integer
                // division and then by 60.0 gives 3.5, rounded up to 4 minutes.
                int remainMinutes = (int) Math.ceil((300000L - lastSendingTime) / 1000L / 60.0F);
                AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(
                        R.string.kt_send_email_limit), remainMinutes));
            } else {
                String targetEmail = ((EditText) rootView.findViewById(R.id.kt_edit)).getText().toString();
                // The same address as the login user skips the bind steps and sends the activation
                // mail directly.
                boolean emailCanSend = !targetEmail.equals(LoginManager.getLoginUser().email);
                if (emailCanSend) {
                    checkEmailRequestId = UserApi.checkBindAccount(targetEmail, null, this);
                    this.addRequestTag(checkEmailRequestId);
                } else {
                    verifyCodeRequestId = UserApi.sendActivationEmail(targetEmail, this);
                    this.addRequestTag(verifyCodeRequestId);
                }
            }
        }
    }

    @Override
    public void onResult(Request request, boolean success, Object data,Object exr) {

        // The field is read again for each reply, so an edit made while a request runs changes the
        // address used by the next step.
        String targetEmail = ((EditText) rootView.findViewById(R.id.kt_edit)).getText().toString();
        if (checkEmailRequestId == request.tag) {
            if (success) {
                JSONObject jo = (JSONObject) data;
                // A result of 1 moves on to binding, a negative result means the address is taken,
                // and 0 or any other positive value is reported as an update failure.
                int result = jo.optInt("result");
                if (result == 1) {
                    sendCodeRequestId = UserApi.bindAccount(targetEmail, null,
                            null, null, this);
                    this.addRequestTag(sendCodeRequestId);
                } else if (result < 0) {
                    AppUtils.showToastById(R.string.kt_email_already_registered);
                } else {
                    AppUtils.showToastById(R.string.kt_update_failed);
                }
            } else {
                PageUtils.showKTError(exr);
            }
        }else if (sendCodeRequestId == request.tag) {
            if (success) {
                verifyCodeRequestId = UserApi.sendActivationEmail(targetEmail, this);
                this.addRequestTag(verifyCodeRequestId);
            } else {
                PageUtils.showKTError(exr);
            }
        } else if (verifyCodeRequestId == request.tag) {
            if (success) {
                // The limit clock restarts only when the activation mail succeeds, not on the
                // check or bind steps; the page then animates in.
                AppSettings.lastEmailSendingTime = System.currentTimeMillis();
                AppUtils.showToast(SdkCore.getCurrentContext().getString(R.string.kt_verification_email));
                AvatarLoader.syncUserAvatar(true);
                animateIn(context);
            } else {
                PageUtils.showKTError(exr);
            }
        }
    }

}
