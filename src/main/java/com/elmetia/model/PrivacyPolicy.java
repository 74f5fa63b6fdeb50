/*
 * Reads the policy text from "content", leaving it null rather than empty when the key is missing.
 */
package com.elmetia.model;

import org.json.JSONObject;

/** The terms of service and privacy policy, as text. */
public class PrivacyPolicy implements JsonParsable {
	public String content;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		content = json.optString("content", null);
	}
}
