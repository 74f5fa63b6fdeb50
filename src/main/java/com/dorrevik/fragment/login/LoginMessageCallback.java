/*
 * Handles the messages sent to the account login page's handler. Message 100015 retries a fast
 * login with lastLoginFast. Message 100025 is removed by LoginResponseListener when a reply
 * arrives, so it is only handled for a login that got no answer.
 */
package com.dorrevik.fragment.login;

import android.os.Handler;
import android.os.Message;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;

final class LoginMessageCallback implements Handler.Callback {

    final AccountLoginPage outer;

    LoginMessageCallback(AccountLoginPage outer) {
        this.outer = outer;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100015:
                outer.tryFastLogin(outer.lastLoginFast);
                break;
            case 100025:
                if (outer.loginRunnable != null) {
                    outer.handler.removeCallbacks(outer.loginRunnable);
                    outer.doLoginTimeoutReport();
                }

                // Returning true consumes the message without cancelling anything when no login is
                // running or keepPassword is set. Otherwise the login is ended and the listener
                // gets a failure with the loginTimeout text.
                if (!outer.loggingIn || outer.keepPassword) {
                    return true;
                }
                outer.cancelLogin();
                outer.host.stopLoginProgress();
                outer.host.dismissProgress();
                if (SdkCallbackHolder.loginListener != null) {
                    SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(
                            outer.context.getString(ResourceIds.StringRes.loginTimeout)));
                }
                break;
        }
        return false;
    }

}
