/*
 * Runs QQ third-party login. login() checks the network and the installed QQ app, creates the
 * shared static Tencent instance when it is missing, and starts QQ authorization with uiListener.
 * The activity result must be passed to handleActivityResult. A non-empty result then stores the
 * token and openid on mTencent, fetches the QQ user info, and posts nickname, avatar and gender
 * through submitQqLogin. The server's code then decides the outcome: 2000 completes login, 3048,
 * 3052 and 3049 open an account dialog, cert codes open the real-name page with this object as its
 * callback, and anything else shows an error. The real-name page answers through onLoginRequest,
 * which rebuilds the same request from its Bundle plus the name, ID and status.
 */
package com.dorrevik.fragment.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dorrevik.CallbackListener;
import com.dorrevik.LoginInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class QqLogin extends FormPage implements LoginForm2.LoginCallback {

    /**
     * Static, so it is shared by every QqLogin. login() creates it on first use, and the static
     * saveAccessToken writes into it.
     */
    static Tencent mTencent;
    /**
     * Receives the authorization result. It is also the listener passed to
     * Tencent.onActivityResultData.
     */
    IUiListener uiListener;
    private UserInfo userInfo;

    public QqLogin(LoginFragment fragment, View rootView) {
        super(fragment, rootView);
        // Order matters here: the token must be saved first. fetchUserInfo returns at once unless
        // the session is valid, and it is valid only after saveAccessToken succeeds.
        QqLogin.this.uiListener = new QqListener() {

            @Override
            protected final void onResult(JSONObject response) {
                saveAccessToken(response);
                QqLogin.this.fetchUserInfo();
            }

        };
    }

    public void login() {
        // With no network, nothing further happens here.
        if (!Util.checkNet(host.getActivity())) {
            return;
        }
        if (!Util.isAppInstalled(context, "com.tencent.mobileqq")) {
            // A duration of 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, "请安装手机QQ客户端", 0).show();
            return;
        }
        try {
            // Created once. If createInstance throws, mTencent stays null, and the login call
            // below throws into the outer catch, which shows the "error" toast.
            if (mTencent == null) {
                try {
                    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Asks for the "all" scope. The result arrives at uiListener through
            // handleActivityResult.
            mTencent.login(host.getActivity(), "all", uiListener);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "error", 0).show();
        }
    }

    /**
     * This page has no views of its own; it only drives the QQ flow and network calls.
     */
    @Override
    protected void initViews() {

    }

    /**
     * Replaces the shared instance unconditionally, unlike the lazy creation in login().
     */
    private void initTencent() {
        try {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called from the activity's result handling; otherwise the QQ SDK never delivers the
     * authorization result to uiListener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (uiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

    private void fetchUserInfo() {
        // A valid session requires the token saved by saveAccessToken. Without it no user info is
        // fetched and no login is posted.
        if (mTencent == null || !mTencent.isSessionValid()) {
            return;
        }
        IUiListener listener = new QqListener() {

            @Override
            protected final void onResult(JSONObject response) {
                submitUserInfo(response);
            }

        };
        // The user-info request uses the QQ token now held by mTencent.
        userInfo = new UserInfo(context, mTencent.getQQToken());
        userInfo.getUserInfo(listener);
    }

    /**
     * Base listener: null responses and empty JSON objects are dropped before onResult. Errors and
     * cancels do nothing, so the page stays as it was.
     */
    private class QqListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                return;
            }
            new StringBuilder("response = ").append(response.toString());
            // SDK results are treated as JSON objects here.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse != null && jsonResponse.length() == 0) {
                return;
            }
            onResult(jsonResponse);
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }

        /**
         * Overridden by each anonymous listener. The default ignores the result.
         */
        protected void onResult(JSONObject response) {
        }
    }

    /**
     * Stores the token and openid only when all three fields are non-empty. A missing key makes
     * getString throw JSONException, which is swallowed, so nothing is stored. expires_in is
     * passed on as a string.
     */
    public static void saveAccessToken(JSONObject response) {
        try {
            String accessToken = response.getString("access_token");
            String expiresInStr = response.getString("expires_in");
            String openId = response.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresInStr)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(accessToken, expiresInStr);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    private void submitUserInfo(JSONObject jObj) {
        // The session is checked again, since it may have become invalid between the two SDK
        // calls.
        if (this.mTencent == null || !this.mTencent.isSessionValid()) {
            return;
        }
        String nickName = "";
        String imageUrl = "";
        String sex = "";
        // Avatar fields are read only when "nickname" exists. figureurl_qq_2 is preferred, and
        // figureurl_qq_1 is used if it is empty. If figureurl_qq_2 is absent, getString throws
        // after nickName is set, so imageUrl stays "".
        if (jObj.has("nickname")) {
            try {
                nickName = jObj.getString("nickname");
                imageUrl = jObj.getString("figureurl_qq_2");
                imageUrl = TextUtils.isEmpty(imageUrl) ? jObj.getString("figureurl_qq_1") : imageUrl;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jObj.has("gender")) {
            try {
                sex = jObj.getString("gender");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // First submission: code "0", no phone or challenge code, and real status 0.
        QqLogin.this.submitQqLogin("0", mTencent.getOpenId(), mTencent.getAccessToken(), nickName, imageUrl,
                sex, null, null, 0);
    }

    /**
     * Same defaults as the call in submitUserInfo.
     */
    private void submitQqLoginWithDefaults(String code, String openId, String accessToken, String nickname,
            String imageUrl, String sex) {
        submitQqLogin(code, openId, accessToken, nickname, imageUrl, sex, null, null, 0);
    }

    /**
     * When called from onLoginRequest, phone and challengeCode carry the real name and ID number
     * entered on LoginForm2, and realStatus carries its status.
     */
    final void submitQqLogin(String code, String openId, String accessToken, String nickname, String imageUrl, String sex,
            String phone, String challengeCode, int realStatus) {
        // The network check is skipped when no activity is attached, and the request proceeds.
        if (host.getActivity() != null && !Util.checkNet(host.getActivity())) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) QqLogin.this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The device's line number may be null and is sent as is. A "+86" prefix is stripped, e.g.
        // "+86123" becomes "123".
        String phoneNum = telephonyManager.getLine1Number();
        if (phoneNum != null && phoneNum.startsWith("+86")) {
            phoneNum = phoneNum.substring(3, phoneNum.length());
        }

        // Dismissed in the error listener, and in the response listener only while the activity is
        // still attached.
        host.showProgress(context.getString(ResourceIds.StringRes.loginLoading));
        Uri uri = UrlBuilder.getThirdLoginUri(context, "qq");
        HashMap<String, String> params = UrlBuilder.buildThirdLoginParams(code, openId, accessToken, nickname,
                imageUrl, sex, phoneNum, phone, challengeCode);
        // real_status is added on top of the shared third-party login parameters.
        params.put("real_status", String.valueOf(realStatus));
        JsonRequest<UserTO> jsonRequest = new JsonRequest<UserTO>(1, uri.toString(),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        UserTO userTO = (UserTO) response;
                        // If the activity is gone, the whole response is ignored, including the
                        // progress dismissal.
                        if (host.getActivity() != null) {
                            // Success: the account page is filled with the returned username and
                            // password, the login type is set to 2, and login completes.
                            if (userTO != null && userTO.getCode() == 2000L) {
                                host.accountPage.fillAccount(userTO.getUserName());
                                host.accountPage.setPassword(userTO.getPassword());
                                userTO.setLoginType(2);
                                host.completeLogin(userTO, false);
                            } else if (userTO != null && userTO.getCode() == 3048L) {
                                host.showAccountDialog(userTO, "", 0, false);
                            } else if (userTO != null && userTO.getCode() == 3052L) {
                                host.showAccountDialog(userTO, "", 2, false);
                            } else if (userTO != null && userTO.getCode() == 3049L) {
                                host.showAccountDialog(userTO, "", 1, false);
                            } else if (userTO != null && LoginForm2.isKnownCertType(userTO.getCode())) {
                                // The Bundle keeps the original QQ fields so onLoginRequest can
                                // rebuild the request. LoginForm2 reads "token" and "mid" for its
                                // real-name request, "cert_type" for its UI, and "type" for back
                                // navigation.
                                Bundle requestBundle = new Bundle();
                                requestBundle.putString("type", LoginForm2.TYPE_QQ);
                                requestBundle.putString("code", code);
                                requestBundle.putString("openid", openId);
                                requestBundle.putString("access_token", accessToken);
                                requestBundle.putString("nickname", nickname);
                                requestBundle.putString("avatar", imageUrl);
                                requestBundle.putString("gender", sex);
                                requestBundle.putString("token", userTO.getToken());
                                requestBundle.putLong("mid", userTO.getMid());
                                requestBundle.putLong("cert_type", userTO.getCode());
                                host.realNamePage.setLoginBundle(requestBundle);
                                // The callback is registered before the switch, so a submit or
                                // title tap on the page comes back to this object.
                                host.realNamePage.setCallback(QqLogin.this);
                                host.switchPage(host.realNamePage);
                            } else {
                                // Any other code leaves realNamePage for accountPage, so a failed
                                // resubmission does not stay on that page.
                                if (host.getCurrentPage() == host.realNamePage) {
                                    host.switchPage(host.accountPage);
                                }

                                if (userTO != null && !TextUtils.isEmpty(userTO.getMessage())) {
                                    // Code and message are joined with no separator; for example,
                                    // code 4001 with message "x" shows "4001x".
                                    Util.showToastLong(context, "" + userTO.getCode() + userTO.getMessage());
                                } else {
                                    host.showError(context.getString(ResourceIds.StringRes.loginFailed));
                                }
                            }
                            host.dismissProgress();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new StringBuilder("HttpReqCount register phone = ").append(LoginFragment.networkRetryCount);
                        host.dismissProgress();
                        host.showError(context.getString(ResourceIds.StringRes.loginFailed));

                        // In this class, the SDK-level login listener is told of failure only on
                        // network errors, not on server error codes.
                        if (SdkCallbackHolder.loginListener != null) {
                            // A null error gives an empty message.
                            String msg = error != null ? error.getMessage() : "";
                            SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(msg));
                        }
                    }
                },
                params, UserTO.class);
        RequestDispatcher.enqueue(context, jsonRequest);
    }

    /**
     * Same lookup and "+86" stripping as the inline code in submitQqLogin.
     */
    private String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) QqLogin.this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = telephonyManager.getLine1Number();
        if (phoneNum != null && phoneNum.startsWith("+86")) {
            phoneNum = phoneNum.substring(3, phoneNum.length());
        }
        return phoneNum;
    }

    /**
     * Called by LoginForm2 with the Bundle built in the cert-code branch. For example, a submit
     * gives phone = the real name, challengeCode = the ID number and realStatus = 0, while a title
     * tap gives two empty strings and 2.
     */
    @Override
    public void onLoginRequest(Bundle requestBundle, String phone, String challengeCode, int realStatus) {
        String code = requestBundle.getString("code");
        String openId = requestBundle.getString("openid");
        String accessToken = requestBundle.getString("access_token");
        String nickname = requestBundle.getString("nickname");
        String imageUrl = requestBundle.getString("avatar");
        String sex = requestBundle.getString("gender");
        submitQqLogin(code, openId, accessToken, nickname, imageUrl, sex, phone, challengeCode, realStatus);
    }
}
