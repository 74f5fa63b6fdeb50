/*
 * Holds one in-game notification, built by fromJson and written back by toJson under the same
 * keys, so a stored message reads back with the same values. The counter and priority are plain
 * values that travel with it.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * An in-game notification: shown with its template, the fewest-shown first (then by priority); a tap
 * runs its action.
 */
public class NotificationMessage {
	public String messageId;
	public String templateName;
	public String text;
	public String avatarUrl;
	public int priority;
	/** How often it has been shown. */
	public int counter;
	public DeeplinkItem action;

	/** The message of this JSON, or null without an id. */
	public static NotificationMessage fromJson(JSONObject json) {
		// A missing or empty "id" rejects the whole message, so callers must handle null.
		if (json == null || json.optString("id").length() == 0) return null;
		NotificationMessage m = new NotificationMessage();
		m.messageId = json.optString("id");
		m.templateName = json.optString("template");
		m.text = json.optString("text");
		m.avatarUrl = json.optString("avatar_url");
		m.priority = json.optInt("priority");
		m.counter = json.optInt("counter");
		JSONObject a = json.optJSONObject("action");
		if (a != null) {
			m.action = new DeeplinkItem();
			m.action.fromJSON(a, null);
		}
		return m;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			// Each put returns the same object, so the calls chain; a null string drops its key,
			// and fromJson then reads it back as an empty string.
			o.put("id", messageId).put("template", templateName).put("text", text).put("avatar_url", avatarUrl).put("priority", priority).put("counter", counter);
			if (action != null) o.put("action", action.toJson());
		} catch (Exception e) {
			// Wraps the checked JSONException in an unchecked one so callers need no try block.
			throw new IllegalStateException(e);
		}
		return o;
	}
}
