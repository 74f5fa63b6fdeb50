/*
 * Listener for the VerifyDialog in name registration. onVerify calls outer.register with the typed
 * code and null, whereas RegisterGtRetry passes an empty code and a captcha result.
 */
package com.dorrevik.fragment.login;

import com.dorrevik.widget.verify.VerifyDialog;

/**
 * The verify code entered for a name registration: the registration is sent again with it.
 */
final class VerifyCallback implements VerifyDialog.OnVerifyListener {

    final NameRegisterFragment outer;

    VerifyCallback(NameRegisterFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onVerify(String vcode) {
        outer.register(vcode, null);
    }
}
