/*
 * Returns a JSON object from one of two sources, preferring the ready object; null, empty or
 * malformed text gives null instead of an exception.
 */
package com.elmetia.util;

import org.json.JSONObject;

public class JsonUtils {
	/** The given object, else the text parsed; null when neither gives an object. */
	public static JSONObject parseJson(String json, JSONObject obj) {
		if (obj != null) return obj;
		if (json == null || json.length() == 0) return null;
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}
}
