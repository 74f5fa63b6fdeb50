/*
 * Stores an SSO login account on the device as Base64-encoded JSON under one preferences key, and
 * rebuilds it from that value. saveSsoUser turns the fields into JSON and writes them through
 * Persistence. loadSsoUser reads the same key and maps the JSON keys onto a new instance. Both
 * methods catch any exception and log it, so a failure shows up only as a null load or a value
 * that was not written.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetia.util.Persistence;
import com.elmetia.util.Logger;

import org.json.JSONObject;

public class SsoLoginUser {
    public int loginType;
    public String username;
    public String password;
    public String snsType;
    public String snsUserId;
    public String gameUserId;
    public String nickname;
    public String email;
    public String phone;
    public String countryCode;
    
    /**
     * Returns null when nothing is stored, when the stored string is empty, or when decoding or
     * parsing fails. A missing key is read back as "" for a string field and 0 for loginType, so a
     * loaded user never has a null string field.
     */
    public static SsoLoginUser loadSsoUser(Context context) {
        try {
            String encodedUserInfo = Persistence.getPreferences(context).getString("kt_sso_login_user", null);
            if (!TextUtils.isEmpty(encodedUserInfo)) {
                byte[] userInfo = Base64.decode(encodedUserInfo, Base64.DEFAULT);
                String userJson = new String(userInfo, "utf-8");
                JSONObject json = new JSONObject(userJson);
                SsoLoginUser user = new SsoLoginUser();
                user.loginType = json.optInt("loginType");
                user.username = json.optString("username");
                user.password = json.optString("password");
                user.snsType = json.optString("snsType");
                user.snsUserId = json.optString("snsUserId");
                user.gameUserId = json.optString("gameUserId");
                user.nickname = json.optString("nickname");
                user.email = json.optString("email");
                user.phone = json.optString("phone");
                user.countryCode = json.optString("countryCode");
                return user;
            }
        } catch(Exception e) {
            Logger.error(SsoLoginUser.class.getSimpleName(), "", e);
        }
        return null;
    }
    
    public final void saveSsoUser(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("loginType", loginType);
            // JSONObject.put with a null value drops the key, so a null field comes back from
            // loadSsoUser as "".
            json.put("username", username);
            json.put("snsType", snsType);
            json.put("snsUserId", snsUserId);
            json.put("gameUserId", gameUserId);
            json.put("nickname", nickname);
            json.put("email", email);
            json.put("phone", phone);
            json.put("countryCode", countryCode);
            // Encodes the JSON with UTF-8, the charset loadSsoUser uses to decode it.
            String encodedUserInfo = Base64.encodeToString(json.toString().getBytes("utf-8"), Base64.DEFAULT);
            Persistence.saveString(context, "kt_sso_login_user", encodedUserInfo);
        } catch(Exception e) {
            Logger.error(SsoLoginUser.class.getSimpleName(), "", e);
        }
    }
}
