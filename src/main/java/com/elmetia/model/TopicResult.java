/*
 * fromJSON ignores its input, so any answer body, even null, parses without error.
 */
package com.elmetia.model;

import org.json.JSONObject;

/** An answer whose content no caller reads (its success is the request's). */
public class TopicResult implements JsonParsable {
	@Override
	public void fromJSON(JSONObject json, String allJson) {
	}
}
