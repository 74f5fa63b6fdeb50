/*
 * Reads code, which is 0 when missing, and msg, which is null when missing. The json argument must
 * not be null.
 */
package com.elmetia.model;

import org.json.JSONObject;

/** An answer that carries nothing but its outcome: code (0 on success) and message. */
public class BaseResult implements JsonParsable {
	public int code;
	public String msg;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		code = json.optInt("code");
		msg = json.optString("msg", null);
	}
}
