/*
 * Reads one note of the about-influence page from its JSON object; a null object leaves both
 * fields as they were, and a missing key gives an empty string.
 */
package com.elmetia.model;

import org.json.JSONObject;

/** A note of the about-influence page: a title and its text. */
public class InfluenceText implements JsonParsable {
	public String title;
	public String content;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) return;
		title = json.optString("title");
		content = json.optString("content");
	}
}
