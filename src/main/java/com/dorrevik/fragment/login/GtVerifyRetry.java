/*
 * Runnable that carries a passed captcha for an account login, together with the fast flag as it
 * stood when the retry was built.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.data.to.GtSecondVerifyTO;

/**
 * Sends the account login again with the passed captcha.
 */
final class GtVerifyRetry implements Runnable {

    final GtVerifyListener listener;
    private final boolean fast;
    private final GtSecondVerifyTO verify;

    GtVerifyRetry(GtVerifyListener listener, boolean fast, GtSecondVerifyTO verify) {
        this.listener = listener;
        this.fast = fast;
        this.verify = verify;
    }

    @Override
    public final void run() {
        // fast is the captured value and is not re-read from the page, unlike VerifyListener,
        // which reads outer.lastLoginFast when the code is entered.
        listener.outer.doLogin(fast, "", verify);
    }
}
