/*
 * Runnable built by PhoneGtVerifyCallback once the captcha passes and run on the activity's UI
 * thread. It calls owner.login with the phone and SMS code kept at construction, an empty verify
 * code and the captcha result.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;

/**
 * Sends the phone login again with the passed captcha.
 */
final class GtVerifyCallbackTask implements Runnable {

    final PhoneGtVerifyCallback callback;
    private final String phone;
    private final String smsCode;
    private final GtSecondVerifyTO verify;

    GtVerifyCallbackTask(PhoneGtVerifyCallback callback, String phone, String smsCode, GtSecondVerifyTO verify) {
        this.callback = callback;
        this.phone = phone;
        this.smsCode = smsCode;
        this.verify = verify;
    }

    @Override
    public final void run() {
        // The empty third argument takes the place of the typed code that PhoneVerifyCallback
        // passes, because here the captcha result is what goes with the retry.
        callback.owner.login(phone, smsCode, "", verify);
    }
}
