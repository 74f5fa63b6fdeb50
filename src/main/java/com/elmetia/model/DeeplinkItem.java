/*
 * fromJSON and toJson convert an action to and from JSON. Missing string keys read as empty
 * strings, and toJson leaves out null fields.
 */
package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An action to run: "view" opens the page named by target with params, "url" opens target in the
 * browser, "deeplink" hands target to the game. A chat card shows its title, description and url.
 */
public class DeeplinkItem implements JsonParsable {
	public String type;
	public String target;
	public ArrayList<String> params;
	public String topicId;
	public String title;
	public String description;
	public String url;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) return;
		type = json.optString("type");
		target = json.optString("target");
		topicId = json.optString("topic_id");
		title = json.optString("title");
		description = json.optString("description");
		url = json.optString("url");
		JSONArray p = json.optJSONArray("params");
		// A fresh list is made on every parse, even without params, so params is never null after
		// fromJSON.
		params = new ArrayList<String>();
		for (int i = 0; p != null && i < p.length(); i++) params.add(p.optString(i));
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("type", type).put("target", target).put("topic_id", topicId).put("title", title)
					.put("description", description).put("url", url);
			// params is written only when it is set.
			if (params != null) o.put("params", new JSONArray(params));
		} catch (Exception e) {
			// Errors are turned into an unchecked exception, so callers need no try block.
			throw new IllegalStateException(e);
		}
		return o;
	}
}
