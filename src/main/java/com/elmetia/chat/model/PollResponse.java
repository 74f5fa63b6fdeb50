/*
 * Parses a chat poll reply on top of BaseResponse's common fields, adding the room id and, from
 * the nested data object, the unread count, enabled flag and poll interval.
 */
package com.elmetia.chat.model;

import com.elmetia.chat.ChatKeys;
import com.elmetia.model.JsonParsable;

import org.json.JSONObject;

public class PollResponse extends BaseResponse implements JsonParsable {
	public String roomId;
	public int unreadCount;
	public boolean enabled;
	/**
	 * This default of 10 remains when the reply has no data object.
	 */
	public long pollInterval = 10;

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonString) {
		super.fromJSON(jsonObj, jsonString);
		if (jsonObj != null) {
			roomId = jsonObj.optString(ChatKeys.roomId);
			JSONObject data = jsonObj.optJSONObject(ChatKeys.data);
			if (data != null) {
				unreadCount = data.optInt(ChatKeys.unreadCount);
				enabled = data.optInt(ChatKeys.enabled) > 0;
				pollInterval = data.optInt(ChatKeys.pollInterval);
				// optInt returns 0 for a missing key, so an absent, zero or negative interval all
				// fall back to 10.
				if (pollInterval <= 0) {
					pollInterval = 10;
				}
			}
		}
	}
}
