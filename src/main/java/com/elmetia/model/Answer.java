/*
 * Parses a sub-reply and presents it through Displayable. Its parent item is the reply it answers,
 * whose content serves as its title. It reports no images, no video and never a mark.
 */
package com.elmetia.model;

import com.elmetia.topic.item.Displayable;

import org.json.JSONObject;

/** A sub-reply (an answer to a reply) as the server answers it. */
public class Answer implements JsonParsable, Displayable {
	public int id;
	public long answerId;
	public String content;
	public long createTime;
	public UserInfo2 author, user;
	public UserInfo2 replyTo, replyToUser;

	public static Answer parse(JSONObject json) {
		Answer a = new Answer();
		a.fromJSON(json, null);
		return a;
	}

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		if (j == null) return;
		// Prefers answer_id, then id, then 0.
		answerId = j.optLong("answer_id", j.optLong("id"));
		// The int id keeps only the low 32 bits of answerId.
		id = (int) answerId;
		content = j.optString("content", "");
		createTime = j.optLong("create_time");
		JSONObject u = j.optJSONObject("author");
		// author and user refer to the same parsed object; replyTo and replyToUser below do
		// likewise.
		if (u != null) author = user = UserInfo2.parse(u);
		JSONObject p = j.optJSONObject("reply");
		if (p != null) {
			reply = new BaseJsonModel();
			reply.fromJSON(p, allJson);
		}
		JSONObject r = j.optJSONObject("reply_to");
		if (r != null) replyTo = replyToUser = UserInfo2.parse(r);
	}

	/** The reply answered (when the answer names it). */
	public BaseJsonModel reply;

	@Override
	public String getId() {
		return String.valueOf(answerId);
	}

	@Override
	public CharSequence getContentText() {
		return content;
	}

	@Override
	public Displayable getParentItem() {
		return reply;
	}

	@Override
	public String getTitleText() {
		return reply == null ? null : reply.content;
	}

	@Override
	public java.util.List<String> getImageUrls() {
		return new java.util.ArrayList<String>();
	}

	@Override
	public UserInfo2 getUser() {
		return author;
	}

	@Override
	public long getTime() {
		return createTime;
	}

	@Override
	public Author getAuthor() {
		return null;
	}

	@Override
	public boolean isMarked() {
		return false;
	}
}
