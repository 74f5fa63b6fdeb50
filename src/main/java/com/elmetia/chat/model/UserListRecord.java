package com.elmetia.chat.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elmetia.model.DbRecord;
import com.elmetia.model.JsonParsable;

import org.json.JSONObject;

/**
 * Block list row: comma-separated user ids plus the server's update time. code comes only from
 * JSON and is never written to the database.
 */
public class UserListRecord implements DbRecord, JsonParsable {
	public String uids;
	public int code;
	public long lastUpdateTime;
	
	/**
	 * Tests each of the comma-separated ids; a null list contains nothing.
	 */
	public boolean containsUid(String uid) {
		return uids != null && uid != null && java.util.Arrays.asList(uids.split(",")).contains(uid);
	}

	/** The block list is the one row of its table: it has no id of its own. */
	@Override
	public String getId() {
		return null;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("user_ids", uids);
		values.put("last_update_time", lastUpdateTime);
		return values;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		uids = cursor.getString(cursor.getColumnIndex("user_ids"));
		lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_update_time"));
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String str) {
		this.uids = jsonObj.optString("uids");
		this.lastUpdateTime = jsonObj.optLong("blist_time");
		this.code = jsonObj.optInt("code");
	}
}
