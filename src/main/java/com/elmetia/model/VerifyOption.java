package com.elmetia.model;

import org.json.JSONObject;

/** One answer of the saved-account security check: a game, shown by its icon. */
public class VerifyOption implements JsonParsable {
	public String name;
	public String iconUrl;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		name = json.optString("name", null);
		iconUrl = json.optString("icon_url", null);
	}
}
