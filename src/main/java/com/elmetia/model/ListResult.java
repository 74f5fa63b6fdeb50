/*
 * Reads one page of an influence ranking: the total and the asker's rank and points come from
 * top-level keys, and each element of "users" is parsed as a UserInfo2 and appended to items.
 */
package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** An influence ranking: its users, their total, and the asking user's own rank and points. */
public class ListResult implements JsonParsable {
	public ArrayList<UserInfo2> items = new ArrayList<UserInfo2>();
	public int total;
	public int rank;
	public long points;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) return;
		total = json.optInt("total");
		rank = json.optInt("rank");
		points = json.optLong("points");
		JSONArray users = json.optJSONArray("users");
		// items is never cleared here, so a second call on the same object appends its users after
		// the first call's.
		for (int i = 0; users != null && i < users.length(); i++) {
			UserInfo2 u = new UserInfo2();
			u.fromJSON(users.optJSONObject(i), allJson);
			items.add(u);
		}
	}
}
