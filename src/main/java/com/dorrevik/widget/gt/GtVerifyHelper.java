/*
 * Shows the captcha over the activity and relays the result to the Callback. On a pass it hands on
 * the challenge, validate and seccode unchanged; otherwise it sends a bare close or fail signal.
 */
package com.dorrevik.widget.gt;

import android.app.Activity;

import com.dorrevik.fragment.LoginFragment;
import com.geetest.captcha.Captcha;

/**
 * Runs the Geetest captcha (the server asked for it with verify type 2) and reports its outcome.
 */
public class GtVerifyHelper {

    public interface Callback {
        void onSuccess(String challenge, String validate, String seccode);

        void onClose();

        void onFail();
    }

    private final LoginFragment host;

    public GtVerifyHelper(LoginFragment host) {
        this.host = host;
    }

    public void start(Activity activity, String captchaId, String challenge, boolean closable, final Callback callback) {
        // A null activity returns at once with no callback; closable is handed to the captcha as
        // given.
        if (activity == null) {
            return;
        }
        Captcha.show(activity, captchaId, challenge, closable, new Captcha.Listener() {
            @Override
            public void onPassed(String challenge, String validate, String seccode) {
                callback.onSuccess(challenge, validate, seccode);
            }

            @Override
            public void onClosed() {
                callback.onClose();
            }

            @Override
            public void onFailed(String reason) {
                // The failure reason is not forwarded.
                callback.onFail();
            }
        });
    }
}
