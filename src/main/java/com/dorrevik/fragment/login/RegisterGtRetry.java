/*
 * Runnable carrying a passed captcha for name registration. run calls callback.outer.register with
 * an empty verify code and the stored GtSecondVerifyTO, so no typed code goes with this retry.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;

/**
 * Sends the name registration again with the passed captcha.
 */
final class RegisterGtRetry implements Runnable {

    final GtVerifyCallback callback;
    private final GtSecondVerifyTO verify;

    RegisterGtRetry(GtVerifyCallback callback, GtSecondVerifyTO verify) {
        this.callback = callback;
        this.verify = verify;
    }

    @Override
    public final void run() {
        callback.outer.register("", verify);
    }
}
