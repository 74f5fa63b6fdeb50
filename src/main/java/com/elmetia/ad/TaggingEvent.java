/*
 * Holds one analytics event: an action name, a JSON params object and a creation time in whole
 * seconds. It converts the event to and from the JSON form that is stored in the event file.
 */
package com.elmetia.ad;

import android.text.TextUtils;

import org.json.JSONObject;

class TaggingEvent {
	long timestamp;

	JSONObject params;

	String action;

	TaggingEvent() {
	}

	TaggingEvent(String action, JSONObject params) {
		this.action = action;
		timestamp = System.currentTimeMillis() / 1000;
		this.params = params;
	}

	/**
	 * An empty or unparsable string leaves every field unchanged. Missing keys give 0, null and an
	 * empty string.
	 */
	void fromJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				timestamp = jsonObj.optLong("timestamp");
				params = jsonObj.optJSONObject("params");
				action = jsonObj.optString("action");
			} catch (Exception e) {
			}
		}
	}

	JSONObject toJson() {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("timestamp", timestamp);
			jsonObj.put("action", action);
			jsonObj.put("params", params);
		} catch (Exception e) {
			jsonObj = null;
		}
		return jsonObj;
	}
}
