/*
 * Completes a third-party login from a redirect URL whose parameters carry the provider's result.
 * On msg_code 2000 the profile fields are sent to the "sina" third-party login endpoint through
 * RequestDispatcher, with a progress dialog shown. The response code decides the outcome: complete
 * login, show an account dialog with a cert type, move to the real-name page, or report failure.
 * The real-name page calls back through onLoginRequest with the stored bundle plus the new phone
 * number, password and status, which resends the same request.
 */
package com.dorrevik.fragment.login;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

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

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Implements LoginForm2.LoginCallback so that host.realNamePage can hand its completed form back
 * to onLoginRequest.
 */
public final class WeiboLoginHandler extends FormPage implements
        LoginForm2.LoginCallback {

    public WeiboLoginHandler(LoginFragment host, View rootView) {
        super(host, rootView);
    }

    /**
     * Left empty because this page binds no views of its own.
     */
    @Override
    protected final void initViews() {
    }

    /**
     * A missing or empty msg_code leaves errorCode at -1, and a non-numeric one makes
     * Integer.valueOf throw NumberFormatException, which is not caught here. Any code other than
     * 2000 returns silently with no progress dialog or message.
     */
    public final void handleRedirectUrl(String redirectUrl) {
        Bundle bundle = parseRedirectBundle(redirectUrl);
        String errorMsg = bundle.getString("msg_code");
        long errorCode = -1;
        if (!TextUtils.isEmpty(errorMsg)) {
            errorCode = Integer.valueOf(errorMsg);
        }
        if (errorCode == 2000) {
            String nickName = bundle.getString("nick");
            String avatar = bundle.getString("avatar");
            String sex = bundle.getString("gender");
            String uid = bundle.getString("openid");
            new StringBuilder("nick = ").append(nickName).append(" gender = ")
                    .append(sex).append(" openid = ").append(uid);
            // The openid from the redirect identifies the user, so type "0" and an empty access
            // token are sent.
            requestLogin("0", uid, "", nickName, avatar, sex);
        }
    }

    private static Bundle parseRedirectBundle(String url) {
        String fixUrl = url.replace("weiboconnect", "http");
        try {
            // 正确的url格式
            URL u = new URL(fixUrl);
            Bundle qBundle = parseQueryBundle(u.getQuery());
            // Fragment values are added second, so they override query keys of the same name.
            qBundle.putAll(parseQueryBundle(u.getRef()));
            return qBundle;
        } catch (MalformedURLException e) {
            // On a malformed URL an empty bundle is returned, so handleRedirectUrl finds no
            // msg_code and does nothing.
            return new Bundle();
        }
    }

    /**
     * A null query gives an empty bundle. "a=1&b" yields a="1" and b="", "a=b=c" keeps only a="b",
     * and with a repeated key the last value wins.
     */
    private static Bundle parseQueryBundle(String query) {
        Bundle params = new Bundle();
        if (query != null) {
            String array[] = query.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                params.putString(URLDecoder.decode(v[0]),
                        v.length > 1 ? URLDecoder.decode(v[1]) : "");
            }
        }
        return params;
    }

    private void requestLogin(String type, String openId, String accessToken,
            String screenName, String avatarUrl, String sex) {
        sendLoginRequest(type, openId, accessToken, screenName, avatarUrl, sex,
                null, null, 0);
    }

    /**
     * Returns null when the line number is unavailable, and strips a leading "+86", so "+86"
     * followed by digits becomes those digits alone.
     */
    private String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phone_number = tm.getLine1Number();
        if (phone_number != null && phone_number.startsWith("+86")) {
            phone_number = phone_number.substring(3, phone_number.length());
        }
        return phone_number;
    }

    private void sendLoginRequest(final String type, final String openId,
            final String accessToken, final String screenName,
            final String avatarUrl, final String sex, String mobile,
            String password, int realStatus) {
        // With no network this returns before the progress dialog appears, so nothing needs
        // dismissing.
        if (!Util.checkNet(context)) {
            return;
        }
        // Sent as mTel, separately from mobile, which is the real-name form's number and is null
        // on the first attempt.
        String mTel = getPhoneNumber();
        host.showProgress(context
                .getString(ResourceIds.StringRes.loggingIn));

        Uri uri = UrlBuilder.getThirdLoginUri(context, "sina");
        Response.Listener<UserTO> listener = new Response.Listener<UserTO>() {
            @Override
            public final void onResponse(UserTO userTO) {
                handleResponse(userTO);
            }

            private void handleResponse(UserTO userTO) {
                // If the host is detached when the response arrives, no UI is touched, and the
                // progress dialog is not dismissed on this path.
                if (host.getActivity() == null) {
                    return;
                }

                // On 2000 the server-returned credentials are prefilled into accountPage and login
                // type 3 is set before completeLogin.
                if ((userTO != null) && (userTO.getResultCode() == 2000)) {
                    host.accountPage.fillAccount(userTO.getUsername());
                    host.accountPage.setPassword(userTO.getPassword());
                    userTO.setLoginType(3);
                    host.completeLogin(userTO, false);
                } else if ((userTO != null) && (userTO.getResultCode() == 3048)) {// cert_type = 0
                    host.showAccountDialog(userTO, "", 0, false);
                } else if ((userTO != null) && (userTO.getResultCode() == 3052)) {// cert_type = 2
                    host.showAccountDialog(userTO, "", 2, false);
                } else if ((userTO != null) && (userTO.getResultCode() == 3049)) {// cert_type = 1
                    host.showAccountDialog(userTO, "", 1, false);
                } else if ((userTO != null)
                        && (LoginForm2.isKnownCertType(userTO.getResultCode()))) {
                    // The bundle stores every request input under the keys onLoginRequest reads
                    // back, so the real-name page can replay the request. The token, mid and the
                    // result code, stored as cert_type, are kept for that page.
                    Bundle loginBundle = new Bundle();
                    loginBundle.putString("type", "weibo_login");
                    loginBundle.putString("code", type);
                    loginBundle.putString("openid", openId);
                    loginBundle.putString("access_token", accessToken);
                    loginBundle.putString("nickname", screenName);
                    loginBundle.putString("avatar", avatarUrl);
                    loginBundle.putString("gender", sex);
                    loginBundle.putString("token", userTO.getToken());
                    loginBundle.putLong("mid", userTO.getMid());
                    loginBundle.putLong("cert_type", userTO.getResultCode());
                    host.realNamePage.setLoginBundle(loginBundle);
                    host.realNamePage.setCallback(WeiboLoginHandler.this);
                    host.switchPage(host.realNamePage);
                } else {
                    // Leaves the real-name page when the server rejects the login made from it.
                    if (host.getCurrentPage() == host.realNamePage)
                        host.switchPage(host.accountPage);
                    if (userTO != null && !TextUtils.isEmpty(userTO.getMessage())) {
                        // The numeric code is prefixed directly to the message, so code 4001 with
                        // "x" shows "4001x".
                        Util.showToastLong(context, userTO.getResultCode()
                                + userTO.getMessage());
                    } else {
                        host.showError(context
                                .getString(ResourceIds.StringRes.loginFailed));
                    }
                }
                // Reached by every branch of a handled response, so the dialog from
                // sendLoginRequest always closes there.
                host.dismissProgress();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                if (host.getActivity() == null) {
                    return;
                }
                // Besides the on-screen error, a network failure also reports FAILURE to the
                // SDK-wide loginListener, which the response listener above never calls.
                host.dismissProgress();
                host.showError(context
                        .getString(ResourceIds.StringRes.loginFailed));
                // 2001
                if (SdkCallbackHolder.loginListener != null) {
                    String mes = error != null ? error.getMessage() : "";
                    SdkCallbackHolder.loginListener.callback(CallbackListener.FAILURE, new LoginInfo(
                            mes));
                }
            }
        };
        Map<String, String> params = UrlBuilder.buildThirdLoginParams(type, openId,
                accessToken, screenName, avatarUrl, sex, mTel, mobile, password);
        // 实名验证状态
        params.put("real_status", String.valueOf(realStatus));
        JsonRequest<UserTO> jsonRequest = new JsonRequest<UserTO>(
                1, uri.toString(), listener, errorListener,
                params, UserTO.class);
        RequestDispatcher.enqueue(context, jsonRequest);
    }

    @Override
    public final void onLoginRequest(Bundle loginBundle, String phoneNumberNew,
            String passwordNew, int realStatus) {
        // Reads back the keys written in the response listener; token, mid and cert_type are not
        // needed to resend the request.
        String type = loginBundle.getString("code");
        String openId = loginBundle.getString("openid");
        String accessToken = loginBundle.getString("access_token");
        String screenName = loginBundle.getString("nickname");
        String avatarUrl = loginBundle.getString("avatar");
        String sex = loginBundle.getString("gender");
        sendLoginRequest(type, openId, accessToken, screenName, avatarUrl, sex,
                phoneNumberNew, passwordNew, realStatus);
    }
}
