package com.elmetia.model;

import org.json.JSONObject;

/** The answer of the state-messages poll (its caller only schedules the next poll). */
public class MessageState implements JsonParsable {
	@Override
	public void fromJSON(JSONObject json, String allJson) {
	}
}
