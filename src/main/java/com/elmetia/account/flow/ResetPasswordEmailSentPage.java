/*
 * Shows that a password reset email went to the address passed as "email", wrapping it in double
 * quotes and formatting it into kt_tip_resetpassword_with_email through AppUtils.formatString. The
 * page has no click handling.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.HashMap;

public class ResetPasswordEmailSentPage extends BasePage {

    String email;

    public ResetPasswordEmailSentPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        // params must be non-null here, and a missing key leaves email null, which the
        // concatenation below renders as null in quotes.
        email = (String) params.get("email");
    }

    @Override
    public void configurePage(PageConfig conf) {
        super.configurePage(conf);

        conf.layoutResId = R.layout.kryptanium_retrievepwd_with_email_describe;
        conf.pageId = "reset_password_email_result";
        //titlebar
        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        conf.titleBarConfig.showBack = true;
        conf.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_reset_password);
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        super.onViewCreated(context, rootView);

        TextView emailInfo = (TextView) rootView.findViewById(R.id.kryptanium_resetpassword_with_email_describe);
        emailInfo.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_tip_resetpassword_with_email), "\"" + email + "\""));

        this.show();
    }
}
