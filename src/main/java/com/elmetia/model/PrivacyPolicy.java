package com.elmetia.model;

import org.json.JSONObject;

/** The privacy policy text that the terms page shows. */
public class PrivacyPolicy implements JsonParsable {
	public String content;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json != null) content = json.optString("content");
	}
}
