/*
 * Shows the captcha over the activity, always closable, and turns its three outcomes into Callback
 * calls; closing and failing carry no detail.
 */
package com.dorrevik.widget.gt;

import android.app.Activity;

import com.dorrevik.fragment.LoginFragment;
import com.geetest.captcha.Captcha;

/**
 * The Geetest check of the phone login: on a pass it hands on the code, its type and the challenge it
 * answers, which the login request then carries.
 */
public class GtVerifyDialog {

    public interface Callback {
        void onClose();

        void onFail();

        void onVerified(String geetestCode, String geetestCodeType, String token);
    }

    private final LoginFragment host;

    public GtVerifyDialog(LoginFragment host) {
        this.host = host;
    }

    public void show(Activity activity, String gtId, String challenge, boolean offline, final Callback callback) {
        // Without an activity nothing is shown and the callback never fires, so the caller must
        // not wait for one.
        if (activity == null) {
            return;
        }
        Captcha.show(activity, gtId, challenge, true, new Captcha.Listener() {
            @Override
            public void onPassed(String challenge, String validate, String seccode) {
                // The captcha's validate value goes out as the code and its challenge as the
                // token; seccode is not passed on.
                callback.onVerified(validate, "gt", challenge);
            }

            @Override
            public void onClosed() {
                callback.onClose();
            }

            @Override
            public void onFailed(String reason) {
                callback.onFail();
            }
        });
    }
}
