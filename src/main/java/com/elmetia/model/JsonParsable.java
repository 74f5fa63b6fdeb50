/*
 * Models fill their own fields from a JSON object and its raw text.
 */
package com.elmetia.model;

import org.json.JSONObject;

public interface JsonParsable {
	void fromJSON(JSONObject json, final String allJson);
}
