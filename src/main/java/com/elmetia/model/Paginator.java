/*
 * Parses one page of a list response: paging cursors and counts, plus the array under listKey
 * turned into itemClass instances through their no-argument constructors. The latest parsed
 * response is kept in the static lastResponse, shared by all instances.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.util.Logger;

public class Paginator implements JsonParsable {
	public int total;
	public long time;
	public int previousCursor;
	public int nextCursor;
	public String previousCursorStr;
	public String nextCursorStr;
	/**
	 * -10 marks an absent ended value, both before parsing and when the key is missing.
	 */
	public int ended = -10;
	public static JSONObject lastResponse;
	public String gameId;

	public String listKey;
	public Class itemClass;
	public ArrayList<JsonParsable> items;

	public Paginator(final String listKey, final Class itemClass) {
		this.listKey = listKey;
		this.itemClass = itemClass;
	}

	@Override
	public void fromJSON(final JSONObject resObj, final String resString) {
		if (resObj != null) {
			lastResponse = resObj;
			this.total = resObj.optInt("total");
			this.time = resObj.optLong("time");
			this.previousCursor = resObj.optInt("previous_cursor");
			this.nextCursor = resObj.optInt("next_cursor");
			this.previousCursorStr = resObj.optString("previous_cursor_str");
			this.nextCursorStr = resObj.optString("next_cursor_str");
			this.gameId = resObj.optString("game_id");
			this.ended = resObj.optInt("ended", -10);
			final JSONArray list = resObj.optJSONArray(this.listKey);
			final int size = (list == null ? 0 : list.length());
			this.items = new ArrayList<JsonParsable>();
			for (int i = 0; i < size; i++) {
				// Checked per element: with a null or non-JsonParsable itemClass the items list
				// stays empty however long the array is; an element whose class cannot be
				// instantiated is logged and skipped.
				if (this.itemClass != null && JsonParsable.class.isAssignableFrom(this.itemClass)) {
					try {
						final JsonParsable item = (JsonParsable) this.itemClass.newInstance();
						item.fromJSON(list.optJSONObject(i), resString);
						this.items.add(item);
					} catch (final InstantiationException e) {
						Logger.error("KTPaginator", "", e);
					} catch (final IllegalAccessException e) {
						Logger.error("KTPaginator", "", e);
					}
				}
			}
		}
	}

	public ArrayList<JsonParsable> getItems() {
		return this.items;
	}

	/**
	 * Zero before fromJSON has run.
	 */
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}
}
