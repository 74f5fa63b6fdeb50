/*
 * Saved form of a log-in. toJson and fromJSON round-trip the user and the login time, and refresh
 * stamps a new time. The failure counter lives outside the object, in shared preferences under a
 * key built from the user id, so it survives re-creating the Account from JSON.
 */
package com.elmetia.model;

import android.content.Context;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.login.SsoManager;
import com.elmetia.util.Persistence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account saved on the device for quick log-in (SsoManager): its user and when it last logged in.
 * The count of failed security checks is kept per user in the SDK's preferences.
 */
public class Account implements JsonParsable, IdentifiableItem {
	public UserInfo2 user;
	/** When the account last logged in (ms). */
	public long loginTime;

	public Account() {
		// A new account counts as logged in now, until fromJSON overwrites the time.
		loginTime = System.currentTimeMillis();
	}

	@Override
	public String getId() {
		return user == null ? null : user.userId;
	}

	/** Whether the account can still log in without a password (a session token, not a temporary one). */
	public boolean isValid() {
		return SsoManager.isValidUser(user);
	}

	/** Called when the account logs in again. */
	public void refresh() {
		loginTime = System.currentTimeMillis();
	}

	public int getFailCount() {
		Context context = com.elmetia.context.SdkCore.getCurrentContext();
		// With no current SDK context the count reads as 0.
		return context == null ? 0 : Persistence.getPreferences(context).getInt(failKey(), 0);
	}

	public void increaseFailCount(Context context) {
		// Reads the stored count and writes it back plus one through commitAsync.
		int n = Persistence.getPreferences(context).getInt(failKey(), 0);
		Persistence.commitAsync(Persistence.getEditor(context).putInt(failKey(), n + 1));
	}

	public void resetFailCount(Context context) {
		Persistence.commitAsync(Persistence.getEditor(context).remove(failKey()));
	}

	String failKey() {
		// For example, user id "42" gives "kt_sso_fail_count_42".
		return "kt_sso_fail_count_" + (user == null ? "" : user.userId);
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			// org.json drops a key put with null, so a missing user is simply absent from the JSON
			// and fromJSON reads it back as null.
			o.put("user", user == null ? null : user.toJson());
			o.put("login_time", loginTime);
		} catch (JSONException e) {
			// JSONException is turned into an unchecked exception, so callers need no try block.
			throw new IllegalStateException(e);
		}
		return o;
	}

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) {
			return;
		}
		JSONObject u = json.optJSONObject("user");
		user = u == null ? null : UserInfo2.fromJson(u);
		// A missing login_time reads as 0.
		loginTime = json.optLong("login_time");
	}
}
