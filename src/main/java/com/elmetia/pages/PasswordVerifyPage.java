/*
 * Second step of phone binding, used when a password must be entered along with the code. The page
 * takes the phone number, region code, binding type and an optional origin page from pageParams.
 * It requests a verification code as soon as its view is built. On submit it sends the code and
 * password to UserApi.bindAccount. The reply is matched in onResult by the stored request tag:
 * success updates and saves the cached login user, posts notification 4012 and leaves the flow,
 * and initialize posts 4013 while no bind has succeeded.
 */
package com.elmetia.pages;

import com.elmetia.common.AppUtils;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.account.flow.PhoneLoginBase;
import com.elmetia.cache.Request;
import com.elmetia.common.Tools;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageContent;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordVerifyPage extends PhoneLoginBase {

    public int bindingType;
    public TextView maskedPhoneView;
    public TextView titleView;
    public ImageView iconView;
    /**
     * Tag of the pending bindAccount request; replies with any other tag get only the superclass
     * handling.
     */
    int requestId;
    /**
     * Set just before leaving after a successful bind, so initialize no longer posts notification
     * 4013.
     */
    public boolean navigated;
    public String regionCode;

    /**
     * Page that opened the binding flow; on success it is removed if present, otherwise the
     * notification container is shown.
     */
    public PageContent originController;

    public PasswordVerifyPage(Context context, Intent startParams,
            HashMap<String, Object> pageParams) {
        super(context, startParams, pageParams);
        // These ids tell the PhoneLoginBase superclass which widgets send the code, hold it,
        // submit and hold the password; they must exist in the layout chosen in configurePage.
        sendCodeViewId = R.id.kryptanium_phonebinding_get_verifycode;
        codeViewId = R.id.kryptanium_phonebinding_verifycode;
        submitViewId = R.id.kryptanium_phonebinding_done;
        passwordViewId = R.id.kryptanium_phonebinding_password;
        sendCodeType = 1;

        if (pageParams != null) {
            if (pageParams.containsKey("bindingType")) {
                // The value must be an Integer; without the key bindingType stays 0, which picks
                // the default header in onViewCreated.
                bindingType = (Integer) pageParams.get("bindingType");
            }
            if (pageParams.containsKey("originController")) {
                originController = (PageContent) pageParams.get("originController");
            }

            if (pageParams.containsKey("phoneNumber")) {
                // verificationScene holds the phone number for the rest of the page, and
                // onViewCreated calls length() on it, so the phoneNumber parameter must be
                // supplied.
                verificationScene = (String) pageParams.get("phoneNumber");
            }
            if (pageParams.containsKey("phoneRegionCode")) {
                regionCode = (String) pageParams.get("phoneRegionCode");
            }
        }
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);

        config.layoutResId = R.layout.kryptanium_bind_phone_get_verifycode_and_set_pwd;
        config.pageId = "bind_phone_verifycode_reset_password";
        // Only the submit and get-code buttons are routed to onViewClick.
        config.clickIds = new int[] {R.id.kryptanium_phonebinding_done,
                R.id.kryptanium_phonebinding_get_verifycode,};
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = context.getString(R.string.kt_bind_phonenumber);
    }

    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        // Any other click, including get-code, gets only the superclass handling above.
        if (v.getId() == R.id.kryptanium_phonebinding_done) {
            TextView codeView = (TextView) getTitleBar().findViewById(codeViewId);
            TextView pwdView = (TextView) getTitleBar().findViewById(passwordViewId);

            String verificationCode = codeView.getText().toString();
            String password = pwdView.getText().toString();

            // When checkPasswordRule returns false, no request is sent.
            if (Tools.checkPasswordRule(context, password)) {
                requestId = UserApi.bindAccount(verificationScene, regionCode, password,
                        verificationCode, this);
                // The tag is kept so onResult can pick out this reply; it is also registered with
                // the base page.
                super.addRequestTag(requestId);
            }
        }
    }

    @Override
    public void onResult(Request r, boolean success, Object data, Object errorCode) {
        // super.onResult runs for every reply before the tag check, so the base class also sees
        // the bind reply.
        super.onResult(r, success, data, errorCode);
        if (requestId == r.tag) {
            if (success) {
                JSONObject jo = (JSONObject) data;
                // optInt returns 0 when "result" is missing, so only an explicit 1 counts as
                // success; every other value, like a failed request, goes to showKTError.
                int result = jo.optInt("result");
                if (result == 1) { // 返回成功
                    // 更新缓存的用户信息
                    UserInfo2 user = LoginManager.getLoginUser();
                    user.phoneNumber = verificationScene;
                    user.phoneRegionCode = regionCode;
                    user.passwordSet = 1;
                    LoginManager.saveCurrentUser(this.context);

                    AppUtils.showToastById(R.string.kt_update_success);

                    Notification pe = new Notification(4012);
                    NotificationCenter.postNotification(pe);

                    // Set before navigating away so initialize will not post 4013.
                    navigated = true;
                    if (originController != null) {
                        removePage(originController);
                    } else {
                        ActivityStarter.showContainer(1000, "community_notification");
                    }
                } else {
                    PageUtils.showKTError(errorCode);
                }
            } else {
                PageUtils.showKTError(errorCode);
            }
        }
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // 未设置密码，显示密码输入框
        if (LoginManager.getLoginUser().passwordSet == 0) {
            contentView.findViewById(passwordViewId).setVisibility(View.VISIBLE);
        }

        titleView = (TextView) contentView.findViewById(R.id.kt_tv_title_describe);
        iconView = (ImageView) contentView.findViewById(R.id.kt_iv_title_describe);
        maskedPhoneView = (TextView) contentView.findViewById(R.id.kt_title_describe_phone);

        // bindingType 2 and 3 each have their own title and icon; any other value, including 0
        // when the parameter is absent, uses the default binding header.
        switch (bindingType) {
            case 2: {
                titleView.setText(R.string.kt_verify_mobile_password);
                iconView.setBackgroundResource(R.drawable.kt_icon_reward);
            }
                break;
            case 3: {
                titleView.setText(R.string.kt_to_verify_number);
                iconView.setBackgroundResource(R.drawable.kt_icon_functionality);
            }
                break;
            default: {
                titleView.setText(R.string.kt_binding_number_password_to);
                iconView.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
            }
                break;
        }
        // 隐藏部分电话号码
        String str = verificationScene;
        // The masking replaces the four characters around the middle with "****". For 11
        // characters, index is 5, so characters 0–2 and 7–10 stay: 3 visible, ****, then 4
        // visible. Length 4 gives just "****", and shorter strings are shown as they are.
        int len = str.length();
        StringBuilder sb = new StringBuilder();
        if (len >= 4) {
            int index = len >> 1;
            sb.append(str.substring(0, index - 2)).append("****")
                    .append(str.substring(index + 2, len));
            maskedPhoneView.setText(sb.toString());
        } else {
            maskedPhoneView.setText(str);
        }

        // 模拟点击获取验证码按钮
        View v = contentView.findViewById(R.id.kryptanium_phonebinding_get_verifycode);
        super.onViewClick(v);
        super.show();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Posts 4013 unless a successful bind has already set navigated.
        if (!navigated) {
            NotificationCenter
                    .postNotification(new Notification(4013));
        }
    }
}
