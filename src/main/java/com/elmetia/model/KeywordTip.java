/*
 * Reads one suggested keyword, taking "keyword" and falling back to "word" when that key is
 * missing.
 */
package com.elmetia.model;

import org.json.JSONObject;

/** A search keyword as the server answers it. */
public class KeywordTip implements JsonParsable {
	public String keyword;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		keyword = json.optString("keyword", json.optString("word"));
	}
}
