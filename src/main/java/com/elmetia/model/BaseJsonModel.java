/*
 * fromJSON fills in the reply itself, its author, the topic it belongs to and its first
 * sub-replies as Answer objects. The Displayable methods present it with the topic as parent and
 * title, and with a like by the user as the mark.
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.topic.item.Displayable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A reply to a topic as the server answers it, with its first sub-replies. */
public class BaseJsonModel implements JsonParsable, Displayable {
	public long replyId, id, topicId, userId, replyToAnswerId;
	public String content;
	public long createTime;
	public int replyTime;
	public ArrayList<String> images = new ArrayList<String>();
	public int likeCount;
	/** 1 liked by the user. */
	public int likeStatus;
	public int remainingSubReplyCount;
	public int replyTargetId;
	public boolean deleted;
	public ArrayList<Answer> subReplies = new ArrayList<Answer>();
	public UserInfo2 author;
	public UserInfo2 replyToUser;
	/** The user a sub-reply being written answers. */
	public UserInfo2 replyTarget;
	public Long parentId;

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		if (j == null) return;
		// replyId and id always hold the same value: reply_id, else id, else 0.
		replyId = id = j.optLong("reply_id", j.optLong("id"));
		topicId = j.optLong("topic_id");
		content = j.optString("content", "");
		createTime = j.optLong("create_time");
		// replyTime is createTime cast to int.
		replyTime = (int) createTime;
		likeCount = j.optInt("like_count");
		// The liked flag becomes likeStatus 1 or 0, which isMarked reads.
		likeStatus = j.optBoolean("liked") ? 1 : 0;
		deleted = j.optBoolean("deleted");
		remainingSubReplyCount = j.optInt("remaining_answer_count");
		// Images and sub-replies are cleared before refilling, so parsing again replaces them.
		images.clear();
		JSONArray a = j.optJSONArray("images");
		for (int i = 0; a != null && i < a.length(); i++) images.add(a.optString(i));
		JSONObject u = j.optJSONObject("author");
		if (u != null) {
			author = UserInfo2.parse(u);
			// The author's string id is turned into a number through parseLong.
			userId = parseLong(author.userId);
		}
		JSONObject t = j.optJSONObject("topic");
		if (t != null) topic = TopicInfo.parse(t);
		subReplies.clear();
		JSONArray s = j.optJSONArray("answers");
		// An entry that is not an object still adds an Answer, with default fields, because
		// Answer.fromJSON returns early on null.
		for (int i = 0; s != null && i < s.length(); i++) subReplies.add(Answer.parse(s.optJSONObject(i)));
	}

	/**
	 * Any unparsable input gives 0 instead of throwing: "123" gives 123, while "abc" or null give
	 * 0.
	 */
	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getId() {
		return String.valueOf(replyId);
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public List<String> getImageUrls() {
		return images;
	}

	public UserInfo2 getUser() {
		return author;
	}

	public boolean canReply() {
		// Deleted replies cannot be answered.
		return !deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/** The topic replied to (when the answer names it). */
	public TopicInfo topic;

	@Override
	public CharSequence getContentText() {
		return content;
	}

	@Override
	public Displayable getParentItem() {
		return topic;
	}

	@Override
	public String getTitleText() {
		return topic == null ? null : topic.title;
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
		return likeStatus == 1;
	}
}
