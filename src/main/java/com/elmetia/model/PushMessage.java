/*
 * Push message model with two separate forms. fromJSON and toJson cover the full field set using
 * snake_case keys, while the database row keeps only title, content and create time, packed as
 * JSON text in the keyword_inbox column. isValid depends on that column text, so an object filled
 * only by fromJSON is not valid as a row.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.elmetia.context.ItemContract;
import com.elmetia.util.JsonUtils;

public class PushMessage implements ItemContract, DbRecord, JsonParsable {
	public String msgId;
	public String type;
	public String clickValue;
	public long createTime;
	public String title;
	public String content;
	public String downloadUrl;
	public String iconUrl;
	public int alertLevel;
	public String status;
	public int clicked;
	public String buttonTitle;
	public int actionType;
	public String keywordInboxJson;
	public boolean dismissed = false;
	public int version = 2;

	@Override
	public void fromJSON(final JSONObject jsonObj, final String jsonString) {
		final JSONObject json = JsonUtils.parseJson(jsonString, jsonObj);
		if (null != json) {
			this.msgId = json.optString("msg_id");
			this.type = json.optString("type");
			this.clickValue = json.optString("click_value");
			this.createTime = json.optLong("create_time");
			this.title = json.optString("title");
			this.content = json.optString("content");
			this.downloadUrl = json.optString("download_url");
			this.iconUrl = json.optString("icon_url");
			this.alertLevel = json.optInt("alert_level");
			this.status = json.optString("status");
			this.clicked = json.optInt("clicked");
			this.buttonTitle = json.optString("button_title");
			final JSONObject actionData = json.optJSONObject("action_data");
			if (null != actionData) {
				// actionType is set only when an action_data object is present; otherwise it keeps
				// its previous value.
				this.actionType = actionData.optInt("type");
			}
		}
	}

	/**
	 * Serialization errors are swallowed, returning whatever was put so far; org.json's put with a
	 * null value removes the key, so null string fields are left out. dismissed, version and
	 * keywordInboxJson are not written.
	 */
	public JSONObject toJson() {
		final JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("msg_id", this.msgId);
			jsonObj.put("type", this.type);
			jsonObj.put("click_value", this.clickValue);
			jsonObj.put("create_time", this.createTime);
			jsonObj.put("title", this.title);
			jsonObj.put("content", this.content);
			jsonObj.put("download_url", this.downloadUrl);
			jsonObj.put("icon_url", this.iconUrl);
			jsonObj.put("alert_level", this.alertLevel);
			jsonObj.put("status", this.status);
			jsonObj.put("button_title", this.buttonTitle);
			jsonObj.put("clicked", this.clicked);
			final JSONObject actionData = new JSONObject();
			actionData.put("type", this.actionType);
			jsonObj.put("action_data", actionData);
		} catch (final Exception e) {
		}
		return jsonObj;
	}

	@Override
	public String getId() {
		// The row form does not store msgId, so readFromCursor leaves it as it was.
		return this.msgId;
	}

	@Override
	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		final JSONObject json = new JSONObject();
		try {
			json.put("title", this.title);
			json.put("content", this.content);
			// The row's JSON uses the key createTime, unlike create_time in the API JSON;
			// readFromCursor reads the same key.
			json.put("createTime", this.createTime);
			values.put("keyword_inbox", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	@Override
	public void readFromCursor(final Cursor cursor) {
		final int keywordInboxColumnIndex = cursor.getColumnIndex("keyword_inbox");
		this.keywordInboxJson = cursor.getString(keywordInboxColumnIndex);
		try {
			// Malformed column text is printed and leaves title, content and createTime unchanged,
			// though keywordInboxJson is already set.
			final JSONObject json = new JSONObject(this.keywordInboxJson);
			this.title = json.optString("title");
			this.content = json.optString("content");
			this.createTime = json.optLong("createTime");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(this.keywordInboxJson);
	}
}
