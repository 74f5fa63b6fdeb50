/*
 * Runs the username registration page: it checks the typed name and password, sends them as a
 * request with any verification and real-name data, and acts on the reply code. A reply may open a
 * VerifyDialog or a GT check, whose results come back through VerifyCallback and GtVerifyCallback.
 * It may instead open the real-name page, which calls onLoginRequest with the bundle this page
 * stored. Network errors are retried through the page's handler, whose RegisterHandlerCallback
 * calls register again. initViews must run before any request, since it creates that handler and
 * the input fields.
 */
package com.dorrevik.fragment.login;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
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
import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.GtVerifyTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.dorrevik.widget.ClearTextWatcher;
import com.dorrevik.widget.SlipSwitch;
import com.dorrevik.widget.gt.GtVerifyHelper;
import com.dorrevik.widget.verify.VerifyDialog;

/**
 * 用户名注册页
 */
public final class NameRegisterFragment extends FormPage implements View.OnClickListener,
        LoginForm2.LoginCallback, SlipSwitch.OnSwitchListener {

    /**
     * 重试注册的消息码
     */
    final static int MSG_NAME_REGISTER = 100016;

    /**
     * Created in initViews around handlerCallback; it delivers the delayed MSG_NAME_REGISTER
     * retries.
     */
    private Handler handler; // 处理回调
    private Handler.Callback handlerCallback; // 处理回调

    private EditText usernameInput; // 用户名输入框
    private TextView lengthHint; // 长度提示
    private EditText passwordInput; // 密码输入框
    private SlipSwitch slipSwitch; // 隐藏密码开关
    private View clearButton; // 清除按钮
    private View submitButton; // 注册按钮
    /**
     * Kept between replies, so a second code 2001 reuses the same dialog with the new user data.
     */
    VerifyDialog verifyDialog; // 验证弹窗

    public NameRegisterFragment(LoginFragment host, View rootView) {
        super(host, rootView);
    }

    @Override
    protected void initViews() {
        // The callback must exist before the Handler is built around it.
        createHandlerCallback();
        handler = new Handler(handlerCallback);

        usernameInput = (EditText) rootView.findViewById(ResourceIds.IdRes.registerUsername);
        lengthHint = (TextView) rootView.findViewById(ResourceIds.IdRes.registerLengthHint);
        clearButton = rootView.findViewById(ResourceIds.IdRes.registerUsernameClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are emptied, not only the username, and focus returns to the
                // username field.
                usernameInput.setText("");
                passwordInput.setText("");
                usernameInput.requestFocus();
            }
        });
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button shows only while the field is focused and not empty; the same
                // rule is applied again after each text change.
                if (usernameInput.getText().length() > 0 && hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int length = usernameInput.getText().length();
                if (usernameInput.isFocused() && length > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // The hint is refreshed with the current length, so typing "abc" formats the
                // usernameLengthHint string with 3.
                String hint = context.getString(ResourceIds.StringRes.usernameLengthHint, length);
                lengthHint.setText(hint);
            }
        });

        // 密码
        passwordInput = (EditText) rootView.findViewById(ResourceIds.IdRes.registerPassword);
        passwordInput.addTextChangedListener(new ClearTextWatcher(passwordInput, rootView
                .findViewById(ResourceIds.IdRes.registerPasswordClear), null));
        slipSwitch = (SlipSwitch) rootView.findViewById(ResourceIds.IdRes.registerPasswordSwitch);
        slipSwitch.setOnSwitchListener(this);
        submitButton = rootView.findViewById(ResourceIds.IdRes.registerButton);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Registration does not start here. The typed name and password go to host.checkAccountThenRegister
        // with 1.
        if (id == ResourceIds.IdRes.registerButton) { // 点击注册按钮
            String userName = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();
            host.checkAccountThenRegister(userName, password, 1);
        }
    }

    @Override
    public void onSwitch(boolean showPwd) {
        // A true switch shows the password as plain text; false masks it again.
        if (showPwd) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // After the transformation is swapped, the cursor is moved to the end of the text while
        // the field is focused.
        if (passwordInput.isFocused()) {
            Editable text = passwordInput.getText();
            Selection.setSelection(text, text.length());
        }
    }

    /**
     * 用户名注册
     */
    public void register(String vcode, GtSecondVerifyTO gtVerify) {
        // Plain registration sends empty real-name fields and status 0; the real-name page reaches
        // the same code through onLoginRequest with its own values.
        registerWithRealName(vcode, gtVerify, "", "", 0);
    }

    private void registerWithRealName(final String vcode, final GtSecondVerifyTO gtVerify, String realName,
            String idCard, int realNameStatus) {
        // With no network the call stops, hides any progress dialog and reports failure.
        if (!Util.checkNet(context)) { // 无可用网络
            // Resetting the shared retry counter here means a later network error starts a fresh
            // series of retries.
            LoginFragment.networkRetryCount = 0;
            host.dismissProgress();
            host.showError(context.getString(ResourceIds.StringRes.registerFailed));
            return;
        }
        // Both values are read from the fields on every call, so a handler retry sends whatever
        // the fields hold at that moment.
        final String userName = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(userName)) { // 用户名为空
            host.showError(context.getString(ResourceIds.StringRes.usernameEmpty));
            return;
        }
        if (userName.length() < 2) { // 用户名过短
            host.showError(context.getString(ResourceIds.StringRes.usernameTooShort));
            return;
        }
        // The checks run in order and stop at the first failure, each with its own message. "1ab"
        // fails here and "ab_12" passes. An 11-character name such as "abcdefghijk" fails the next
        // pattern, which allows 2 to 10 letters, digits or underscores.
        if (!userName.substring(0, 1).matches("[a-zA-Z]")) {
            host.showError(context.getString(ResourceIds.StringRes.usernameFirstLetter));
            return;
        }
        if (!userName.matches("^[A-Za-z0-9_]{2,10}$")) { // 用户名不合法
            host.showError(context.getString(ResourceIds.StringRes.usernameInvalid));
            return;
        }
        if (TextUtils.isEmpty(password)) { // 密码为空
            host.showError(context.getString(ResourceIds.StringRes.passwordEmpty));
            return;
        }
        // The password must be 6 to 16 characters of letters and digits only, so "abc_123" passes
        // this length check but fails the pattern below.
        if (password.length() < 6
                || password.length() > 16) { // 密码过短或过长
            host.showError(context.getString(ResourceIds.StringRes.passwordLength));
            return;
        }
        if (!password.matches("[A-Za-z0-9]+")) { // 密码不合法
            host.showError(context.getString(ResourceIds.StringRes.passwordInvalid));
            return;
        }

        // Null real-name values become empty strings, so every query parameter is still added.
        if (realName == null) {
            realName = "";
        }
        if (idCard == null) {
            idCard = "";
        }
        // The progress dialog stays open through any network retries; it is closed by the reply
        // handler or by the final failure.
        host.showProgress(context.getString(ResourceIds.StringRes.registering));
        Uri uri = UrlBuilder.getNameRegisterUri(context, vcode, userName, password, gtVerify)
                .buildUpon()
                .appendQueryParameter("real_name", realName)
                .appendQueryParameter("Id_card", idCard)
                .appendQueryParameter("real_status", String.valueOf(realNameStatus))
                .build();
        JsonRequest jr = new JsonRequest(1,
                uri.toString(),
                new Response.Listener() {

                    @Override
                    public void onResponse(Object uo) {
                        final UserTO to = (UserTO) uo;
                        // A reply that arrives after the host has lost its activity is ignored,
                        // and the progress dialog is left as it is.
                        if (host.getActivity() == null) {
                            return;
                        }
                        if (to == null) {
                            host.showError(context.getString(ResourceIds.StringRes.registerFailed));
                        } else if (to.getCode() == 2000L) { // 注册成功
                            Util.showToast(
                                    host.getActivity(),
                                    context.getString(ResourceIds.StringRes.registerSuccess)); // 提示注册成功
                            // The stored password is read from the field when the reply arrives,
                            // not taken from the value that was sent.
                            to.setPassword(passwordInput.getText().toString());
                            host.accountPage.setUserName(to.getUserName());
                            host.accountPage.setNickName(to.getNickName());
                            host.loggedInPage.setJustRegistered(true);
                            // The registered user is marked with account type 5 and justRegistered
                            // before the host logs it in.
                            to.setAccountType(5);
                            host.onLoginSuccess(to, true);
                        } else if (to.getCode() == 2001L) { // 需要二次验证
                            if (to.getVerifyType() == 2) {
                                showGtVerify(to.getGtVerify());
                            } else {
                                showVerifyDialog(to);
                            }
                        } else if (to.getCode() == 3048L) {
                            // The account dialogs get modes 0, 2 and 1 for codes 3048, 3052 and
                            // 3049, in each case with an empty password.
                            host.showAccountDialog(to, "", 0,
                                    true);
                        } else if (to.getCode() == 3052L) {
                            host.showAccountDialog(to, "", 2,
                                    true);
                        } else if (to.getCode() == 3049L) {
                            host.showAccountDialog(to, "", 1,
                                    true);
                        } else if (to != null && LoginForm2.isKnownCertType(to.getCode())) {
                            // The bundle keeps vcode and gtVerify so that onLoginRequest can
                            // repeat the same registration with real-name data; unlike the login
                            // page's bundle, it does not carry the reply itself.
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "name_register");
                            bundle.putString("vcode", vcode);
                            bundle.putParcelable("gtVerify", gtVerify);
                            bundle.putString("token", to.getToken());
                            bundle.putLong("mid", to.getMid());
                            bundle.putLong("cert_type", to.getCode());
                            host.realNamePage.setLoginBundle(bundle);
                            host.realNamePage.setCallback(NameRegisterFragment.this);
                            host.switchPage(host.realNamePage);
                        } else {
                            String message = to.getMessage();
                            if (TextUtils.isEmpty(message)) {
                                message = context.getString(ResourceIds.StringRes.registerFailed);
                            }
                            host.showError(message);
                        }
                        // Runs for every reply that reaches a live activity, including the
                        // verification branches and the switch to the real-name page.
                        host.dismissProgress();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError ve) {
                        if (host.getActivity() == null) {
                            return;
                        }
                        new StringBuilder("HttpReqCount register = ").append(LoginFragment.networkRetryCount);
                        // A network error is retried up to 3 times, 3 s apart. Each retry resets
                        // hostVerified, and the retry counter is the static
                        // LoginFragment.networkRetryCount.
                        if (LoginFragment.networkRetryCount < 3) {
                            UrlBuilder.hostVerified = false;
                            LoginFragment.networkRetryCount++;
                            handler.sendEmptyMessageDelayed(MSG_NAME_REGISTER, 3000);
                        } else {
                            LoginFragment.networkRetryCount = 0;
                            host.dismissProgress();
                            host.showError(context.getString(ResourceIds.StringRes.registerFailed));
                            if (SdkCallbackHolder.loginListener != null) {
                                String m = "";
                                if (ve != null) {
                                    m = ve.getMessage();
                                }
                                SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(
                                        m));
                            }
                        }
                    }
                },
                null,
                UserTO.class);
        RequestDispatcher.enqueue(context, jr);
    }

    /**
     * 显示验证窗口
     */
    private void showVerifyDialog(UserTO to) {
        // An existing dialog is reused with the new user, and a fresh VerifyCallback is attached
        // in both cases.
        if (verifyDialog != null) {
            verifyDialog.setUser(to);
        } else {
            verifyDialog = new VerifyDialog(host
                    .getActivity(),
                    ResourceIds.StyleRes.verifyDialog,
                    to);
        }
        verifyDialog.setCallback(new VerifyCallback(this));
        host.showDialog(verifyDialog, VerifyDialog.class.getName(), null);
    }

    private void showGtVerify(GtVerifyTO to) {
        GtVerifyHelper gtVerify = new GtVerifyHelper(host);
        // canClose is true only when getNewCaptcha() returns 1; it is passed to start along with
        // the gt and challenge values.
        boolean canClose = (to.getNewCaptcha() == 1);
        GtVerifyHelper.Callback listener = new GtVerifyCallback(this);
        gtVerify.start(host.getActivity(),
                   to.getGt(),
                   to.getChallenge(),
                   canClose,
                   listener);
    }

    @Override
    public int getPageType() {
        return 1;
    }

    public int getPageIndex() {
        return 2;
    }

    @Override
    public void onLoginRequest(Bundle extras, String realName, String idCard, int realNameStatus) {
        // Reads the vcode and gtVerify entries written into the bundle when the real-name page was
        // opened, then registers again with the real-name values supplied.
        registerWithRealName(extras.getString("vcode"), (GtSecondVerifyTO) extras
                .getParcelable("gtVerify"), realName, idCard, realNameStatus);
    }

    @Override
    public void onShown() {
        NetworkImageView iv = host.getAvatarView();
        // Clears any avatar URL left by another page and shows the default avatar instead.
        iv.setImageUrl("", null);
        iv.setDefaultImageResId(ResourceIds.DrawableRes.dcn_default_avatar);
    }

    private void createHandlerCallback() {
        // Kept in a field so that initViews can build the Handler from it.
        handlerCallback = new RegisterHandlerCallback(this);
    }

}
