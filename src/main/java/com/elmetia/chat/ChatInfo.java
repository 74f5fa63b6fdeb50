/*
 * Maps one chat message between three forms. fromJson reads the server's message, toContentValues
 * and readFromCursor write and read the kt_messages row, and contentString produces the text sent
 * over the socket and stored. setContent splits the raw content by type: text goes into text, an
 * image into content plus imageUrl and localPath, a card into content. update copies the fields
 * that a send answer or the server may change onto the instance the pages hold.
 */
package com.elmetia.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.elmetia.config.IdentifiableItem;

import org.json.JSONObject;

import java.util.List;

/**
 * One chat message: as the server sends it ({id, sender_id, receiver_id, time, type, content}), as
 * the database keeps it (table kt_messages) and as the chat pages show it. type 1 is text (text),
 * 2 an image (content: ImageContent), 10 a card (content: MessageContent). status 1 unread, 2 read
 * or sent, 3 sending, 5 failed.
 */
public class ChatInfo implements IdentifiableItem {
	/**
	 * The kt_messages row id; 0 until the message is inserted, and saveState writes only when it
	 * is above 0.
	 */
	public int dbId;
	/**
	 * Set to dbId once the row exists; KTChat keys its sending map and the socket's lid by it.
	 */
	public int localId;
	public String msgId;
	public int type;
	public int status;
	public int direction;
	public int unreadCount;
	public int flags;
	public int reportState;
	/** The sender's role (as the server names it), which a report carries. */
	public int roleType;
	public int targetId;
	public int senderId;
	public String text;
	public String imageUrl;
	public String localPath;
	public long time;
	public long lastFetchTime;
	public boolean persisted;
	public boolean temporary;
	public boolean isStranger;
	public Object extra;
	public Object content;
	public ImageContent avatar = new ImageContent();
	public ChatMessageEvent sender;
	public ChatMessageEvent target;

	/** The message's row in the chat: its local id. */
	@Override
	public String getId() {
		return String.valueOf(localId);
	}

	/** A message as the server sends it. */
	public static ChatInfo fromJson(JSONObject o) {
		ChatInfo m = new ChatInfo();
		// Defaults to null rather than "", so a message without an id keeps a null msgId.
		m.msgId = o.optString("id", null);
		m.senderId = o.optInt("sender_id");
		m.targetId = o.optInt("receiver_id");
		m.time = o.optLong("time");
		m.type = o.optInt("type");
		m.direction = 1;
		m.isStranger = o.optInt("stranger") == 1;
		m.roleType = o.optInt("role_type");
		// Must come after type is read, since setContent branches on type.
		m.setContent(o.optString("content", null));
		return m;
	}

	/** The content as it travels and is stored: the text of type 1, else the content's JSON. */
	public String contentString() {
		if (content instanceof ImageContent) {
			return ((ImageContent) content).toJson().toString();
		} else if (content instanceof MessageContent) {
			return ((MessageContent) content).toJson().toString();
		}
		// For a text message, or a type whose content did not parse, this is the plain text.
		return text;
	}

	void setContent(String s) {
		if (type == 2) {
			// parse yields null for missing or bad JSON, and ImageContent.fromJson then returns an
			// empty image with null url and zero size.
			ImageContent c = ImageContent.fromJson(parse(s));
			content = c;
			imageUrl = c.url;
			localPath = c.path;
		} else if (type == 10) {
			content = MessageContent.fromJson(parse(s));
		} else {
			text = s;
		}
	}

	/**
	 * Malformed JSON is swallowed and returns null, so a bad stored row cannot stop a list from
	 * loading.
	 */
	static JSONObject parse(String s) {
		try {
			return s == null ? null : new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** The columns of kt_messages: the keys given with their values, or all of them. */
	public ContentValues toContentValues(List<String> keys, List<String> values) {
		ContentValues cv = new ContentValues();
		// keys and values are parallel lists: values.get(i) belongs to keys.get(i), so values
		// needs at least as many entries as keys.
		if (keys != null) {
			for (int i = 0; i < keys.size(); i++) {
				cv.put(keys.get(i), values.get(i));
			}
			return cv;
		}
		cv.put("msg_id", msgId);
		cv.put("type", type);
		cv.put("date", time);
		cv.put("text", text);
		// The three type columns are always written as 1; messages are always between two users
		// here.
		cv.put("target_type", 1);
		cv.put("receiver_type", 1);
		cv.put("receiver_id", targetId);
		cv.put("sender_type", 1);
		cv.put("sender_id", senderId);
		cv.put("status", status);
		// Text messages keep their body in the text column only; other types store the content's
		// JSON in extra_data.
		cv.put("extra_data", type == 1 ? null : contentString());
		cv.put("extra_path", localPath);
		cv.put("isreport", reportState);
		cv.put("is_stranger", isStranger ? 1 : 0);
		// A newly written row is never marked deleted.
		cv.put("is_deleted", 0);
		return cv;
	}

	public void readFromCursor(Cursor c) {
		dbId = c.getInt(c.getColumnIndex("db_id"));
		// A loaded message uses its row id as its local id, matching what KTChat assigns after an
		// insert.
		localId = dbId;
		msgId = c.getString(c.getColumnIndex("msg_id"));
		type = c.getInt(c.getColumnIndex("type"));
		time = c.getLong(c.getColumnIndex("date"));
		targetId = c.getInt(c.getColumnIndex("receiver_id"));
		senderId = c.getInt(c.getColumnIndex("sender_id"));
		status = c.getInt(c.getColumnIndex("status"));
		reportState = c.getInt(c.getColumnIndex("isreport"));
		isStranger = c.getInt(c.getColumnIndex("is_stranger")) == 1;
		direction = 1;
		persisted = true;
		// Mirrors toContentValues: text comes from text for type 1 and from extra_data otherwise,
		// and type is read first so setContent branches correctly.
		setContent(type == 1 ? c.getString(c.getColumnIndex("text")) : c.getString(c.getColumnIndex("extra_data")));
		String path = c.getString(c.getColumnIndex("extra_path"));
		// The extra_path column overrides the path parsed from the content only when it is set.
		if (path != null) {
			localPath = path;
		}
	}

	/** Takes what the server or a send changed: id, time, status, content. */
	public void update(ChatInfo o) {
		// A null argument or the same instance changes nothing.
		if (o == null || o == this) {
			return;
		}
		msgId = o.msgId;
		time = o.time;
		status = o.status;
		// content is shared with o, not copied; localPath, text and the ids stay as they were.
		content = o.content;
		imageUrl = o.imageUrl;
		reportState = o.reportState;
	}
}
