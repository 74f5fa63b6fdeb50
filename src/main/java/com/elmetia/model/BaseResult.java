package com.elmetia.model;

import org.json.JSONObject;

/** An answer that carries nothing but its success (code and message are read by the request layer). */
public class BaseResult implements JsonParsable {
	@Override
	public void fromJSON(JSONObject json, String allJson) {
	}
}
