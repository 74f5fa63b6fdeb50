/*
 * Parses a JSON entry: parse stores the object, reads its code and then calls onParsed, so
 * subclass hooks see both already set.
 */
package com.elmetia.ads;

import org.json.JSONObject;

/**
 * One entry of an ad position's settings (a strategy or an ad network): its code and the JSON it
 * came from, which subclasses read in onParsed.
 */
public class PromotionConfig {
	public String code;
	protected JSONObject json;

	public void parse(JSONObject json) {
		// A null entry becomes an empty object, so code is "" and every getter returns its
		// default.
		this.json = json == null ? new JSONObject() : json;
		code = this.json.optString("code");
		onParsed();
	}

	protected void onParsed() {
	}

	protected int getInt(String key, int defaultValue) {
		return json == null ? defaultValue : json.optInt(key, defaultValue);
	}

	protected String getString(String key, String defaultValue) {
		return json == null || !json.has(key) ? defaultValue : json.optString(key, defaultValue);
	}

	public boolean isEnabled() {
		return true;
	}
}
