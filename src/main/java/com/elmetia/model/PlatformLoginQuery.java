/*
 * Reads the security check the server sets for a saved-account login: verify_id, null when
 * missing, and each element of "options" parsed as a VerifyOption.
 */
package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The saved-account security check as the server asks it: the options to pick from and the id of
 * this check, which the answer (login_by_platform_game_access) sends back.
 */
public class PlatformLoginQuery implements JsonParsable {
	public String verifyId;
	public ArrayList<VerifyOption> options = new ArrayList<VerifyOption>();

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		verifyId = json.optString("verify_id", null);
		// Cleared before refilling, so a reused object holds only the latest options.
		options.clear();
		JSONArray a = json.optJSONArray("options");
		for (int i = 0; a != null && i < a.length(); i++) {
			VerifyOption o = new VerifyOption();
			o.fromJSON(a.optJSONObject(i), allJson);
			options.add(o);
		}
	}
}
