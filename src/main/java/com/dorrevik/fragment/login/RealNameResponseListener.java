/*
 * Volley listener for the real-name check request, holding the name and ID number that were sent.
 * A null body shows a fixed network error through loginForm.host. A present body is routed by its
 * code to either loginForm.callback, together with loginForm.loginBundle, or to an error display.
 */
package com.dorrevik.fragment.login;

import com.android.volley.Response;
import com.dorrevik.data.to.BaseTO;

/**
 * Result of the server real-name check.
 */
final class RealNameResponseListener implements Response.Listener {
    final LoginForm2 loginForm;
    private final String name;
    private final String idNumber;
    
    RealNameResponseListener(LoginForm2 loginForm, String name, String idNumber) {
        this.loginForm = loginForm;
        this.name = name;
        this.idNumber = idNumber;
    }

    @Override
    public void onResponse(Object response) {
        // The listener is raw, so the body arrives as Object and is cast; a body of any other type
        // throws ClassCastException here.
        BaseTO t = (BaseTO) response;
        if (t == null) {
            loginForm.host.showError("网络错误，请重试");
            return;
        }
        // On code 2000 the name and ID go back through the form's callback with status 0. Any
        // other code shows the server's message.
        if (t.getCode() == 2000L) {
            // With no callback registered, a successful check ends without any visible effect.
            if (loginForm.callback != null) {
                loginForm.callback.onLoginRequest(loginForm.loginBundle, name, idNumber, 0);
            }
        } else {
            loginForm.host.showError(t.getMessage());
        }
    }
}
