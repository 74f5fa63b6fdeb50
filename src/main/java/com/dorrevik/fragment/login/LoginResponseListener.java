/*
 * Handles the server reply to an account login. A reply is dropped when the host has no activity.
 * Otherwise the pending message 100025 is removed and the progress dialog is closed. If the page
 * is still logging in, the reply code picks the next step: verification, success, an account
 * dialog, the real-name page, or failure. Every reply that reaches that choice ends with
 * cancelLogin and stopLoginProgress, so the page leaves the logging-in state whatever the outcome.
 */
package com.dorrevik.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;

final class LoginResponseListener implements Response.Listener {

    final AccountLoginPage outer;
    private final boolean keep;
    private final String password;
    private final GtSecondVerifyTO gtVerify;
    /**
     * The constructor sets this to false, so onLoginSuccess always receives a UserTO whose login
     * flag is false.
     */
    private final boolean flag;

    LoginResponseListener(AccountLoginPage outer,
                          String pwd,
                          boolean keepPwd,
                          GtSecondVerifyTO gtVerify) {
        this.outer = outer;
        this.password = pwd;
        this.keep = keepPwd;
        this.flag = false;
        this.gtVerify = gtVerify;
    }

    @Override
    public final void onResponse(Object uo) {
        final UserTO to = (UserTO) uo;
        if (outer.host.getActivity() == null) {
            return;
        }
        // Removing message 100025 stops LoginMessageCallback from treating this login as
        // unanswered.
        outer.handler.removeMessages(100025);
        outer.host.dismissProgress();
        if (TextUtils.isEmpty(password)) {
            outer.passwordInput.setText("fakepassword");
        }
        if (!outer.loggingIn) {
            return;
        }
        if (to != null && to.getCode() == 2001L) {
            // Code 2001 with verify type 2 opens the GT check, with keep passed along; any other
            // verify type opens the VerifyDialog.
            if (to.getVerifyType() == 2) {
                outer.showGtVerify(to.getGtVerify(), keep);
            } else {
                outer.showVerifyDialog(to);
            }
        } else if (to != null && to.getCode() == 2000L) {
            to.setLoginFlag(flag);
            // When the password is not kept, the account type is reset to 0 before the host stores
            // the user.
            if (!keep) {
                to.setAccountType(0);
            }
            outer.host.onLoginSuccess(to, true);
            if (outer.verifyDialog != null) {
                outer.dismissVerifyDialog();
            }
        } else if (to != null && to.getCode() == 3048L) {
            outer.host.showAccountDialog(to, "", 0, true);
        } else if (to != null && to.getCode() == 3052L) {
            outer.host.showAccountDialog(to, "", 2,
                    true);
        } else if (to != null && to.getCode() == 3049L) {
            // Only code 3049 hands the typed password to the account dialog; codes 3048 and 3052
            // pass an empty string, with modes 0 and 2.
            outer.host
                    .showAccountDialog(to, password, 1,
                            true);
        } else if (to != null && LoginForm2.isKnownCertType(to.getCode())) {
            // The bundle carries the reply and the GT data to the real-name page, and that page is
            // given this login page as its callback to finish the login.
            Bundle bundle = new Bundle();
            bundle.putString("type", "common_login");
            bundle.putParcelable("gtVerify", gtVerify);
            bundle.putParcelable("userTO", to);
            bundle.putLong("cert_type", to.getCode());
            bundle.putString("token", to.getToken());
            bundle.putLong("mid", to.getMid());
            outer.host.realNamePage.setLoginBundle(bundle);
            outer.host.realNamePage.setCallback(outer);
            outer.host.switchPage(outer.host.realNamePage);
        } else {
            if (to != null && !TextUtils.isEmpty(to.getMessage())) {
                outer.showMessage(to.getMessage());
            } else {
                outer.showMessage(outer.context.getString(ResourceIds.StringRes.loginFailed));
            }
            // On failure the password field and the session token and secret are cleared, and the
            // host returns to the account page.
            outer.passwordInput.setText("");
            outer.sessionToken = null;
            outer.sessionSecret = null;
            outer.host.switchPage(outer.host.accountPage);
            if (SdkCallbackHolder.loginListener != null) {
                String m = "未知错误";
                if (to != null) {
                    m = to.getMessage();
                }
                SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(m));
            }
            if (outer.verifyDialog != null) {
                outer.dismissVerifyDialog();
            }
        }
        outer.cancelLogin();
        outer.host.stopLoginProgress();
    }

}
