/*
 * Reads the fields common to chat server replies: success when the result code is 0, which
 * includes a missing code, plus the command and error strings.
 */
package com.elmetia.chat.model;

import com.elmetia.chat.ChatKeys;
import com.elmetia.model.JsonParsable;

import org.json.JSONObject;

public class BaseResponse implements JsonParsable {
	public boolean success;
	public String cmd;
	public String error;

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonString) {
		if (jsonObj != null) {
			success = jsonObj.optInt(ChatKeys.resultCode) == 0;
			error = jsonObj.optString("err");
			cmd = jsonObj.optString("cmd");
		}
	}
}
