/*
 * Fills the suggestion list from the "tips" array, parsing each element as a KeywordTip; a missing
 * array leaves the list empty.
 */
package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The keyword suggestions for what is typed in a search box. */
public class KeywordTips implements JsonParsable {
	public ArrayList<KeywordTip> tips = new ArrayList<KeywordTip>();

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		// Cleared first, so a reused object never keeps the suggestions of the previous answer.
		tips.clear();
		JSONArray a = json.optJSONArray("tips");
		for (int i = 0; a != null && i < a.length(); i++) {
			KeywordTip t = new KeywordTip();
			t.fromJSON(a.optJSONObject(i), allJson);
			tips.add(t);
		}
	}
}
