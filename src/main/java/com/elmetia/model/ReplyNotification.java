/*
 * Reads one reply notification and shows it through whatever it is about: fromJSON parses the
 * optional reply, answer and sub-answer, getDisplayable picks the most specific one present, and
 * every display getter delegates to that pick. With none present, those getters give null, zero or
 * an empty list.
 */
package com.elmetia.model;

import com.elmetia.topic.item.Displayable;

import org.json.JSONObject;

/**
 * One entry of the user's reply notifications: someone replied (type 0, the reply) or answered a
 * reply (type 1, the answer, and the sub-answer when it answered an answer).
 */
public class ReplyNotification implements JsonParsable, Displayable {
	public int type;
	public String id;
	public BaseJsonModel reply;
	public Answer answer, subAnswer;

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		type = j.optInt("type");
		// "notification_id" is preferred; the plain "id" is only a fallback.
		id = j.optString("notification_id", j.optString("id"));
		JSONObject r = j.optJSONObject("reply");
		if (r != null) {
			reply = new BaseJsonModel();
			reply.fromJSON(r, allJson);
		}
		// Each part is set only when its key is present, so a reused object keeps a part from an
		// earlier parse when the new JSON lacks it.
		if (j.optJSONObject("answer") != null) answer = Answer.parse(j.optJSONObject("answer"));
		if (j.optJSONObject("sub_answer") != null) subAnswer = Answer.parse(j.optJSONObject("sub_answer"));
	}

	/** What the notification is about: the sub-answer, the answer or the reply. */
	public Displayable getDisplayable() {
		// Most specific first: a notification carrying all three parts shows the sub-answer.
		if (subAnswer != null) return subAnswer;
		if (answer != null) return answer;
		return reply;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public CharSequence getContentText() {
		return getDisplayable() == null ? null : getDisplayable().getContentText();
	}

	@Override
	public Displayable getParentItem() {
		return getDisplayable() == null ? null : getDisplayable().getParentItem();
	}

	@Override
	public String getTitleText() {
		return getDisplayable() == null ? null : getDisplayable().getTitleText();
	}

	@Override
	public java.util.List<String> getImageUrls() {
		// An empty list rather than null, so callers can iterate without a check.
		return getDisplayable() == null ? new java.util.ArrayList<String>() : getDisplayable().getImageUrls();
	}

	@Override
	public UserInfo2 getUser() {
		return getDisplayable() == null ? null : getDisplayable().getUser();
	}

	@Override
	public long getTime() {
		return getDisplayable() == null ? 0 : getDisplayable().getTime();
	}

	@Override
	public Author getAuthor() {
		// Never an author or a mark, whichever part is wrapped.
		return null;
	}

	@Override
	public boolean isMarked() {
		return false;
	}
}
