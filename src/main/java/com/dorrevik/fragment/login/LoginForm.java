/*
 * Login page of the login fragment that also runs an SMS-code email registration in a second "code
 * mode" on the same view. In normal mode, submit captures the account and password and hands them
 * to host.checkAccountThenRegister; the send-code link posts the account text as a mobile number,
 * and a success response switches to code mode and starts a countdown on that link. In code mode,
 * submit checks the code through the host and posts a registration using the captured account and
 * password. Registration replies are routed by result code to login, an account dialog, the host's
 * real-name page (which calls back through onLoginRequest), or an error plus an SDK failure
 * callback.
 */
package com.dorrevik.fragment.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.CodeCountdown;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.dorrevik.widget.ClearTextWatcher;
import com.dorrevik.widget.SlipSwitch;

public final class LoginForm extends FormPage implements View.OnClickListener, LoginForm2.LoginCallback, SlipSwitch.OnSwitchListener {


    private Button submitButton;
    private View loginView;
    private View registerView;
    private EditText accountInput;
    private EditText passwordInput;
    private SlipSwitch passwordSwitch;

    //注册
    private TextView sendCodeText;
    private EditText vcodeInput;
    /**
     * Captured by a normal-mode submit and reused later by sendVerifyCode and by the code-mode
     * registration, so they hold whatever was typed at the last login tap.
     */
    private String account;
    private String password;

    /**
     * Becomes true only after a send-code reply with code 2000; it decides what submit does and
     * whether back is consumed.
     */
    private boolean codeMode;

    public LoginForm(LoginFragment host, View rootView) {
        super(host, rootView);
    }

    @Override
    protected void initViews() {
        submitButton = (Button) rootView.findViewById(ResourceIds.IdRes.btn_submit);
        submitButton.setOnClickListener(this);
        submitButton.setText(ResourceIds.StringRes.login_submit);
        loginView = rootView.findViewById(ResourceIds.IdRes.layout_login);
        registerView = rootView.findViewById(ResourceIds.IdRes.layout_register);
        accountInput = (EditText) rootView.findViewById(ResourceIds.IdRes.edit_account);
        // The listener passed to the watcher empties the password field, so clearing the account
        // also wipes the password.
        accountInput.addTextChangedListener(new ClearTextWatcher(accountInput,
                rootView.findViewById(ResourceIds.IdRes.clear_account), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        }));
        passwordInput = (EditText) rootView.findViewById(ResourceIds.IdRes.edit_password);
        passwordInput.addTextChangedListener(new ClearTextWatcher(passwordInput,
                rootView.findViewById(ResourceIds.IdRes.clear_password), null));
        passwordSwitch = (SlipSwitch) rootView.findViewById(ResourceIds.IdRes.switch_password);
        passwordSwitch.setOnSwitchListener(this);

        sendCodeText = (TextView) rootView.findViewById(ResourceIds.IdRes.text_send_code);
        sendCodeText.setOnClickListener(this);
        vcodeInput = (EditText) rootView.findViewById(ResourceIds.IdRes.edit_vcode);
        vcodeInput.addTextChangedListener(new ClearTextWatcher(vcodeInput,
                rootView.findViewById(ResourceIds.IdRes.clear_vcode), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vcodeInput.setText("");
            }
        }));

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.btn_submit) {
            // A code rejected by host.validateSmsCode sends nothing, but event C011 is logged
            // either way.
            if (codeMode) {

                String verifyCode = vcodeInput.getText().toString().trim();
                boolean result = host.validateSmsCode(verifyCode);
                if (result) {
                    // A first submission has no real-name data, so authCode and certNo are null
                    // (they become empty strings) and realType is 0.
                    submitEmailRegister(account, password, verifyCode, null, null, 0);
                }
                EventTracker.onEvent(context, "C011");

            } else {
                //登录
                password = passwordInput.getText().toString();
                account = accountInput.getText().toString();
                host.checkAccountThenRegister(account, password, 3);
                EventTracker.onEvent(context, "C010");
            }
        } else if (id == ResourceIds.IdRes.text_send_code) {
            // The account field's text is sent as the mobile number.
            String mobile = accountInput.getText().toString();
            sendVerifyCode(mobile);
        }
    }

    @Override
    public void onSwitch(boolean on) {
        if (on) {
            passwordInput.setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance());
        } else {
            passwordInput.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
        }
        // Changing the transformation method can move the cursor, so a focused field gets its
        // cursor put back at the end of its text.
        if (passwordInput.isFocused()) {
            CharSequence text = passwordInput.getText();
            if (text instanceof Spannable) {
                Selection.setSelection((Spannable) text, text.length());
            }
        }
    }

    private void submitEmailRegister(String email, String password, String verifyCode, String authCode, String certNo, final int realType) {
        // When Util.checkNet fails, nothing is shown and no request is made.
        if (!Util.checkNet(host.getActivity())) {
            return;
        }
        host.showProgress("正在校验");

        // Null values become empty strings so the URI builder always gets a string.
        if (authCode == null) {
            authCode = "";
        }
        if (certNo == null) {
            certNo = "";
        }
        Uri uri = UrlBuilder.getEmailRegisterUri(context, "", email, verifyCode, password, authCode, certNo);
        // realType is added as the real_status query parameter, for example 0 on a first
        // submission.
        uri = uri.buildUpon().appendQueryParameter("real_status", String.valueOf(realType)).build();
        Response.Listener<UserTO> onSucceedListener = new Response.Listener<UserTO>() {

            @Override
            public void onResponse(UserTO result) {
                // When the host has no activity, the reply is dropped with no UI work, not even
                // dismissProgress.
                if (host.getActivity() == null) {
                    return;
                }
                // 2000 means success. A login follows only when the action is "login", with login
                // type 4, and the logged-in page is marked as just registered first.
                if (result != null && result.getCode() == 2000) {
                    Util.showToast(host.getActivity(), context.getString(ResourceIds.StringRes.registerSuccess));
                    if ("login".equals(result.getAction())) {
                        host.loggedInPage.setJustRegistered(true);
                        result.setLoginType(4);
                        host.onLoginSuccess(result, true);
                    }
                } else if (result != null && result.getCode() == 3048) {
                    host.showAccountDialog(result, "", 0, true);
                } else if (result != null && result.getCode() == 3052) {
                    host.showAccountDialog(result, "", 2, true);
                } else if (result != null && result.getCode() == 3049) {
                    host.showAccountDialog(result, "", 1, true);
                } else if (result != null && LoginForm2.isKnownCertType(result.getCode())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "email_register");
                    bundle.putString("email", email);
                    bundle.putString("password", password);
                    bundle.putString("vcode", verifyCode);
                    bundle.putString("token", result.getToken());
                    bundle.putLong("mid", result.getMid());
                    bundle.putLong("cert_type", result.getCode());
                    host.realNamePage.setLoginBundle(bundle);
                    host.realNamePage.setCallback(LoginForm.this);
                    host.switchPage(host.realNamePage);
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                        host.showError(result.getMessage());
                    } else {
                        host.showError(context.getString(ResourceIds.StringRes.requestFailed));
                    }
                    if (SdkCallbackHolder.loginListener != null) {
                        SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE,
                                new LoginInfo(result != null ? result.getMessage() : ""));
                    }
                }
                // Reached after every branch above, including the switch to the real-name page, so
                // the progress started before the request is always closed.
                host.dismissProgress();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (host.getActivity() == null) {
                    return;
                }

                // Network or parse errors close the progress, show the generic failure text and
                // pass the Volley error message, or an empty string, to the SDK listener.
                host.dismissProgress();
                host.showError(context.getString(ResourceIds.StringRes.requestFailed));
                if (SdkCallbackHolder.loginListener != null) {
                    String message = error != null ? error.getMessage() : "";
                    SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(message));
                }
            }
        };

        JsonRequest<UserTO> request = new JsonRequest<UserTO>(1, uri.toString(),
                onSucceedListener, errorListener, null, UserTO.class);
        RequestDispatcher.enqueue(context, request);
    }

    /**
     * 发送短信验证码
     */
    public void sendVerifyCode(String mobile) {
        if (!Util.checkNet(host.getActivity())) {
            return;
        }

        host.showProgress(context.getString(ResourceIds.StringRes.sendingSmsCode));
        // The password sent here is the one captured by the last normal-mode submit, not the
        // current field text.
        Uri vcUri = UrlBuilder.getSendCodeUri(context, mobile, password);
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(
                1, vcUri.toString(),
                new Response.Listener<BaseTO>() {

                    @Override
                    public void onResponse(BaseTO result) {
                        host.dismissProgress();
                        // Only code 2000 switches to code mode; the sent notice goes through
                        // showError, and a CodeCountdown is started on the send-code text.
                        if (result != null && result.getCode() == 2000) {
                            //隐藏登录界面，显示注册界面
                            enterCodeMode();

                            host.showError(context.getString(ResourceIds.StringRes.smsCodeSent));
                            new CodeCountdown(host.getActivity(), sendCodeText, "").start();
                        } else {
                            // A null result or a blank message falls back to the generic failure
                            // text, and that same text is passed to the SDK listener.
                            String text = result == null ? null : result.getMessage();
                            if (TextUtils.isEmpty(text)) {
                                text = context.getString(ResourceIds.StringRes.requestFailed);
                            }
                            host.showError(text);
                            if (SdkCallbackHolder.loginListener != null) {
                                SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(text));
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        host.dismissProgress();
                        host.showError(context.getString(ResourceIds.StringRes.requestFailed));
                        if (SdkCallbackHolder.loginListener != null) {
                            String message = error != null ? error.getMessage() : "";
                            SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(message));
                        }
                    }
                }, null, BaseTO.class);
        RequestDispatcher.enqueue(context, request);
    }

    @Override
    public boolean handleBack() {
        // Event C012 is logged on every back press, whether or not it is consumed.
        EventTracker.onEvent(context, "C012");
        // In code mode, back returns to the login layout and consumes the press; the second
        // setText wins, so the button reads login_submit.
        if (codeMode) {
            codeMode = false;
            host.backButton.setVisibility(View.GONE);
            host.sidePanel.setViewVisibility(View.GONE);
            host.secondSidePanel.setViewVisibility(View.VISIBLE);
            submitButton.setText(ResourceIds.StringRes.submit_reset);
            loginView.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            registerView.setVisibility(View.GONE);
            submitButton.setText(ResourceIds.StringRes.login_submit);
            return true;
        }
        // Outside code mode, FormPage's default of false lets the host handle back.
        return super.handleBack();
    }

    /**
     * The out and in animations start before the layouts swap; afterwards the back button is
     * visible, the second side panel is hidden and submit is labelled for registration.
     */
    private void enterCodeMode() {
        codeMode = true;
        loginView.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_out));
        loginView.setVisibility(View.GONE);
        registerView.startAnimation(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.dcn_page_in));
        registerView.setVisibility(View.VISIBLE);

        host.backButton.setVisibility(View.VISIBLE);
        host.secondSidePanel.setViewVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
        registerView.setVisibility(View.VISIBLE);
        submitButton.setText(ResourceIds.StringRes.register_submit);
    }

    /**
     * Restores the same state as the code-mode branch of handleBack.
     */
    private void exitCodeMode() {
        codeMode = false;
        host.backButton.setVisibility(View.GONE);
        host.sidePanel.setViewVisibility(View.GONE);
        host.secondSidePanel.setViewVisibility(View.VISIBLE);
        submitButton.setText(ResourceIds.StringRes.submit_reset);
        loginView.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        registerView.setVisibility(View.GONE);
        submitButton.setText(ResourceIds.StringRes.login_submit);
    }

    @Override
    public void onLoginRequest(Bundle bundle, String token, String authCode, int realType) {
        String email = bundle.getString("email");
        String password = bundle.getString("password");
        String vcode = bundle.getString("vcode");
        submitEmailRegister(email, password, vcode, token, authCode, realType);
    }

    @Override
    public void onShown() {
        // An empty URL clears any loaded avatar so the default drawable is shown.
        NetworkImageView avatarView = host.getAvatarView();
        avatarView.setImageUrl("", null);
        avatarView.setDefaultImageResId(ResourceIds.DrawableRes.dcn_default_avatar);
    }

    @Override
    public int getPageType() {
        return FormPage.MODE_SECOND;
    }

    @Override
    public int getSecondSidePanelMode() {
        // Side panel mode for this page, taken from ThirdPartyLoginFragment's constants.
        return ThirdPartyLoginFragment.MODE_HIDE_THREE;
    }

}
