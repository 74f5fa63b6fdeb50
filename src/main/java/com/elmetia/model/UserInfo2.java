package com.elmetia.model;

import android.graphics.Bitmap;

import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community user as the server answers it (log-in, register, profile): who it is, its profile and,
 * for the logged-in user, its session token. The same JSON keys are written by toJson, so a user kept
 * in the preferences reads back the same.
 */
public class UserInfo2 implements JsonParsable, ChatMessageEvent {
	public String userId;
	public String nickname;
	public String username;
	/** The name the user logs in with (user name, e-mail or phone number). */
	public String loginName;
	public String avatarUrl;
	public Bitmap avatarCache;
	public String email;
	public boolean emailVerified;
	public String phoneNumber;
	public String phoneRegionCode;
	public String bio;
	public String description;
	/** 0 unknown, 1 male, 2 female. */
	public int gender;
	public String birthday;
	public String city;
	public int chatPermissions;
	public String sessionId;
	/** The session token of a logged-in user. */
	public String token;
	/** Set while an account still has to be confirmed; such an account is not kept for quick log-in. */
	public String tempToken;
	public String accessToken;
	public boolean newUser;
	public int userType;
	public boolean hasPhone;
	public boolean hasEmail;

	public String getId() {
		return userId;
	}

	/** The name shown for the user: the nickname, else the user name. */
	public String getName() {
		return nickname != null && nickname.length() > 0 ? nickname : username;
	}

	public String getDisplayName() {
		return getName();
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public Bitmap getAvatarBitmap() {
		return avatarCache;
	}

	public String getToken() {
		return token;
	}

	/** Whether this is the logged-in user. */
	public boolean isCurrentUser() {
		UserInfo2 u = LoginManager.getLoginUser();
		return u != null && userId != null && userId.equals(u.userId);
	}

	public KTUser toKTUser() {
		return new KTUser(userId, nickname, avatarUrl, gender);
	}

	public UserInfo2 copy() {
		UserInfo2 u = fromJson(toJson());
		u.avatarCache = avatarCache;
		return u;
	}

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) {
			return;
		}
		userId = json.optString("user_id", null);
		nickname = json.optString("nickname", null);
		username = json.optString("username", null);
		loginName = json.optString("login_name", null);
		avatarUrl = json.optString("avatar_url", null);
		email = json.optString("email", null);
		emailVerified = json.optBoolean("email_verified");
		phoneNumber = json.optString("phone_number", null);
		phoneRegionCode = json.optString("phone_regioncode", null);
		bio = json.optString("bio", null);
		description = json.optString("description", null);
		gender = json.optInt("gender");
		birthday = json.optString("birthday", null);
		city = json.optString("city", null);
		chatPermissions = json.optInt("chat_permissions");
		sessionId = json.optString("session_id", null);
		token = json.optString("token", null);
		tempToken = json.optString("temp_token", null);
		accessToken = json.optString("access_token", null);
		newUser = json.optBoolean("new_user");
		userType = json.optInt("user_type");
		hasPhone = json.optBoolean("has_phone");
		hasEmail = json.optBoolean("has_email");
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("user_id", userId).put("nickname", nickname).put("username", username).put("login_name", loginName)
					.put("avatar_url", avatarUrl).put("email", email).put("email_verified", emailVerified)
					.put("phone_number", phoneNumber).put("phone_regioncode", phoneRegionCode).put("bio", bio)
					.put("description", description).put("gender", gender).put("birthday", birthday).put("city", city)
					.put("chat_permissions", chatPermissions).put("session_id", sessionId).put("token", token)
					.put("temp_token", tempToken).put("access_token", accessToken).put("new_user", newUser)
					.put("user_type", userType).put("has_phone", hasPhone).put("has_email", hasEmail);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static UserInfo2 fromJson(JSONObject json) {
		UserInfo2 u = new UserInfo2();
		u.fromJSON(json, null);
		return u;
	}

	@Override
	public String toString() {
		return "UserInfo2{" + userId + ", " + nickname + "}";
	}
}
