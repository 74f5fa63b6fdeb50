/*
 * Listener handed to the VerifyDialog during a phone login. Nothing is posted to the UI thread, so
 * outer.login runs on whatever thread the dialog calls onVerify from.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.widget.verify.VerifyDialog;

/**
 * The verify code entered for a phone login: the login is sent again with the same phone and SMS code.
 */
final class PhoneVerifyCallback implements VerifyDialog.OnVerifyListener {

    final PhoneLoginView outer;
    private final String phone;
    private final String smsCode;

    PhoneVerifyCallback(PhoneLoginView outer, String phone, String smsCode) {
        this.outer = outer;
        this.phone = phone;
        this.smsCode = smsCode;
    }

    @Override
    public final void onVerify(String vcode) {
        // null as the last argument means no captcha result goes with this attempt. The captcha
        // path passes an empty code and a GtSecondVerifyTO instead.
        outer.login(phone, smsCode, vcode, null);
    }
}
