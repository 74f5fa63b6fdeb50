// Stand-in for the Tencent QQ Connect SDK (a sign-in service that can't be had here): the user-info call.
// It answers, for a valid session, with the profile of the device's QQ account (see Tencent): nickname
// "QQ<number>", gender and no picture.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!token.isSessionValid()) {
                    listener.onError(new UiError(100030, "session invalid", null));
                    return;
                }
                JSONObject info = new JSONObject();
                try {
                    info.put("ret", 0);
                    info.put("nickname", "QQ" + Tencent.deviceAccount());
                    info.put("gender", System.getProperty("qq.gender", "男"));
                    info.put("figureurl_qq_1", "");
                    info.put("figureurl_qq_2", "");
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                    return;
                }
                listener.onComplete(info);
            }
        });
    }
}
