// Stand-in for the Tencent QQ Connect SDK (a sign-in service that can't be had here). The real SDK hands the
// authorization to the QQ app and returns through onActivityResult (request code 11101); this one answers
// the authorize call itself: it asks the user of the device (a plain dialog) whether to sign in to the app
// with the QQ account of this device, and answers with that account's open id and a fresh access token.
// The account is the system property "qq.account" (a QQ number), or "10001" when unset.
package com.tencent.tauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The QQ number signed in on this device. */
    public static String deviceAccount() {
        return System.getProperty("qq.account", "10001");
    }

    /** The open id of an account is stable per app, as with the real service. */
    static String openIdOf(String appId, String account) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((appId + ":" + account).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String account = deviceAccount();
        new AlertDialog.Builder(activity)
                .setTitle("QQ")
                .setMessage("QQ " + account)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        byte[] t = new byte[16];
                        new SecureRandom().nextBytes(t);
                        StringBuilder accessToken = new StringBuilder();
                        for (byte b : t) {
                            accessToken.append(String.format("%02x", b));
                        }
                        JSONObject answer = new JSONObject();
                        try {
                            answer.put("ret", 0);
                            answer.put("openid", openIdOf(token.getAppId(), account));
                            answer.put("access_token", accessToken.toString());
                            answer.put("expires_in", "7776000");
                        } catch (JSONException e) {
                            listener.onError(new UiError(-1, e.getMessage(), null));
                            return;
                        }
                        listener.onComplete(answer);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
        return 0;
    }

    /** The stand-in answers login() itself, so no activity result carries an answer. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }
}
