/*
 * Listener for the VerifyDialog in account login. It reads outer.lastLoginFast at the moment the
 * code is entered, so the retry reuses the mode of the last login attempt.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.widget.verify.VerifyDialog;

/**
 * The verify code entered for an account login: the login is sent again with it.
 */
final class VerifyListener implements VerifyDialog.OnVerifyListener {

    final AccountLoginPage outer;

    VerifyListener(AccountLoginPage outer) {
        this.outer = outer;
    }

    @Override
    public final void onVerify(String vcode) {
        outer.doLogin(outer.lastLoginFast, vcode, null);
    }
}
