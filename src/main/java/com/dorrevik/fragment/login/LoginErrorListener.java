/*
 * Volley error callback for the real-name form: it prints the error's stack trace and has the
 * form's host show a "network error, please retry" message.
 */
package com.dorrevik.fragment.login;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class LoginErrorListener implements Response.ErrorListener {
    final LoginForm2 loginForm;

    LoginErrorListener(LoginForm2 loginForm) {
        this.loginForm = loginForm;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        loginForm.host.showError("网络错误，请重试");
    }
}
