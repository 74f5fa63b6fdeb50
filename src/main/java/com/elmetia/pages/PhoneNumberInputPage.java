/*
 * First step of phone binding: the user enters a number and a country code, and checkBindAccount
 * decides what comes next. A negative result shows the number masked under an "already registered"
 * title and clears the input. Result 2 pushes PasswordVerifyPage and result 1 pushes
 * VerifyCodePage. Both get the same params map, which now holds phoneNumber and phoneRegionCode
 * next to whatever the caller passed, such as bindingType or originController. Until one of those
 * pushes happens, initialize posts notification 4013.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.account.flow.PhoneLoginBase;
import com.elmetia.cache.Request;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneNumberInputPage extends PhoneLoginBase {

    /**
     * 1.绑定手机号
     * 2.奖励
     * 3.验证手机号
     */
    public int bindingType = 1;

    public TextView maskedPhoneView;
    public TextView titleView;
    public int requestId;
    /**
     * When the caller supplied a map this is that same map, so the entries added on submit are
     * also visible to the caller and to the next page.
     */
    public HashMap<String, Object> params;
    public boolean navigated;

    public PhoneNumberInputPage(Context context, Intent startParams,
            HashMap<String, Object> pageParams) {
        super(context, startParams, pageParams);
        countryCodeViewId = R.id.kryptanium_phonebinding_countrycode;
        submitViewId = R.id.kryptanium_phonebinding_done;
        phoneViewId = R.id.kryptanium_phonebinding_number;

        // A fresh map keeps params non-null, so onViewClick can always put into it.
        if (pageParams == null) {
            params = new HashMap<String, Object>();
        } else {
            params = pageParams;
        }

        // Without the key, bindingType keeps its value of 1, which falls through to the default
        // header in onViewCreated.
        if (pageParams != null && pageParams.containsKey("bindingType")) {
            bindingType = (Integer) pageParams.get("bindingType");
        }
    }

    @Override
    public void configurePage(BasePage.PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_bind_phone_input_phonenumber;
        config.pageId = "bind_phone";
        config.clickIds = new int[] {R.id.kryptanium_phonebinding_done,
                R.id.kryptanium_phonebinding_countrycode};

        config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = context.getString(R.string.kt_bind_phonenumber);
    }

    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        if (v.getId() == R.id.kryptanium_phonebinding_done) {
            EditText phoneView = (EditText) getTitleBar().findViewById(phoneViewId);
            // verificationScene holds the typed number; countryInfo, from the superclass, supplies
            // the area code sent with it.
            verificationScene = phoneView.getText().toString();

            // Stored before the request so the next page gets the same number and region the
            // server checked.
            params.put("phoneNumber", verificationScene);
            params.put("phoneRegionCode", countryInfo.areaCode);

            requestId = UserApi.checkBindAccount(verificationScene, countryInfo.areaCode, this);
            super.addRequestTag(requestId);
        }
    }

    @Override
    public void onResult(Request r, boolean success, Object data, Object errorCode) {
        super.onResult(r, success, data, errorCode);
        if (requestId == r.tag) {
            EditText phoneView = (EditText) getTitleBar().findViewById(phoneViewId);
            if (success) {
                JSONObject jo = (JSONObject) data;
                int result = jo.optInt("result");
                // A missing result reads as 0 and matches none of the branches, so the page stays
                // as it is.
                if (result < 0) { // 已存在账号
                    // 提示该号码已注册，并清空手机号输入框
                    maskedPhoneView.setVisibility(View.VISIBLE);
                    // 隐藏部分电话号码
                    String str = verificationScene;
                    int len = str.length();
                    StringBuilder sb = new StringBuilder();
                    if (len >= 4) {
                        // Same masking as the verify pages: 11 characters keep the first 3 and the
                        // last 4 around "****".
                        int index = len >> 1;
                        sb.append(str.substring(0, index - 2)).append("****")
                                .append(str.substring(index + 2, len));
                        maskedPhoneView.setText(sb.toString());
                    } else {
                        maskedPhoneView.setText(str);
                    }
                    titleView.setText(R.string.kt_mobile_already_registered);
                    // The input is cleared after masking; the masked text comes from
                    // verificationScene, not from the field.
                    phoneView.setText(null);

                } else if (result == 2) { // 去设置密码
                    // Set before pushing so this page's initialize does not post 4013.
                    navigated = true;
                    PasswordVerifyPage p = new PasswordVerifyPage(this.context, null, params);
                    pushWithoutAnimation(p);
                } else if (result == 1) { // 输入验证码
                    navigated = true;

                    VerifyCodePage p = new VerifyCodePage(this.context, null, params);
                    pushWithoutAnimation(p);
                }
            } else {
                PageUtils.showKTError(errorCode);
            }
        }
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        titleView = (TextView) contentView.findViewById(R.id.kt_tv_title_describe);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.kt_iv_title_describe);
        maskedPhoneView = (TextView) contentView.findViewById(R.id.kt_title_describe_phone);

        // Headers match the verify pages: 2 and 3 get their own title and icon, and anything else
        // uses the default.
        switch (bindingType) {
            case 2: {
                titleView.setText(R.string.kt_verify_mobile);
                iconView.setBackgroundResource(R.drawable.kt_icon_reward);
            }
                break;
            case 3: {
                titleView.setText(R.string.kt_to_verify_number);
                iconView.setBackgroundResource(R.drawable.kt_icon_functionality);
            }
                break;
            default: {
                titleView.setText(R.string.kt_binding_number_to);
                iconView.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
            }
                break;
        }

        super.show();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        if (!navigated) {
            NotificationCenter.postNotificationWithId(4013);
        }
    }
}
