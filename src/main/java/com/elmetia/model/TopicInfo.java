/*
 * Parses a topic into many public fields. fromJSON keeps the source object, so serialize can start
 * from a copy of it and overwrite only the fields a draft edits, leaving every other key as
 * received. An embedded vote is parsed once into VoteResult, then copied into the vote, stats and
 * timing holders the list rows read. Summary carries a row's counters and flags and copies them
 * onto the topic with the same id.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.topic.item.Displayable;
import com.elmetia.open.KTRewardItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A community topic as the server answers it (lists, detail, search, collections) and as a draft
 * keeps it (serialize / fromJSON read the same keys). The names the pages read one value under
 * (id/topicId, video/videoInfo, images/imageUrls/imageList, locked/isLocked ...) are filled alike.
 */
public class TopicInfo implements JsonParsable, Displayable {
	/** A vote's counts as the list rows read them. */
	public static class Vote {
		public int count;
		public int itemCount;
	}

	public static class Stats {
		public int count;
	}

	/** A reward campaign of the topic (share to claim). */
	public static class Campaign {
		public ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
		public long remainingTime;
	}

	public static class VoteStatus {
		public long remainingTime;
	}

	public static class VoteTime {
		public int remaining;
	}

	/** The topic's vote: its options and (for a vote over topics) the child topics. */
	public static class VoteInfo {
		public ArrayList<TopicInfo> childTopics = new ArrayList<TopicInfo>();
		public ArrayList<VoteResult.Option> options = new ArrayList<VoteResult.Option>();
		public boolean hasVoted;
		public int voteType;
		public int totalVotes;
		public int votes;
	}

	/** A topic's own fields for a list row, merged into the row's topic by {@link #applyTo}. */
	public static class Summary implements JsonParsable {
		public long id;
		public long topicId;
		public int likeCount;
		public int replyCount;
		public int favoriteCount;
		public boolean liked;
		public boolean favorited;

		@Override
		public void fromJSON(JSONObject json, String allJson) {
			id = topicId = json.optLong("topic_id", json.optLong("id"));
			likeCount = json.optInt("like_count");
			replyCount = json.optInt("reply_count");
			favoriteCount = json.optInt("favorite_count");
			liked = json.optBoolean("liked");
			favorited = json.optBoolean("favorited");
		}

		public void applyTo(TopicInfo t) {
			// Does nothing for null or for a topic of another id, so a summary never overwrites a
			// different topic's counts.
			if (t == null || t.topicId != topicId) return;
			t.likeCount = likeCount;
			t.replyCount = replyCount;
			t.favoriteCount = favoriteCount;
			t.liked = liked;
			t.favorited = favorited;
		}

		public void applyTopic(TopicInfo t) {
			applyTo(t);
		}

		public void bind(TopicInfo t) {
			applyTo(t);
		}
	}

	public long topicId, id;
	public String title, content, summary, description, coverUrl;
	public String chosenOptions, votedOptionIds;
	public long createTime, time;
	public int categoryId, likeCount, replyCount, shareCount, voteCount, favoriteCount;
	/** 0 topic, 1 vote, 2 video. */
	public int type;
	public int viewType, voteState, voteType;
	public boolean liked, favorited, shared, locked, isLocked, replyLocked, replyDisabled, highlighted, topped,
			recommended, decorated, richText, showRichText, tipLocked, deleted;
	public ArrayList<String> images = new ArrayList<String>();
	/**
	 * imageUrls and imageList are the very list object images is, so adding or clearing through
	 * any of them changes all three; contentUrls is a separate list.
	 */
	public ArrayList<String> imageUrls = images, imageList = images, contentUrls = new ArrayList<String>();
	public UserInfo2 author;
	public UserInfo2 creator;
	public Author video, videoInfo;
	public VoteInfo voteInfo;
	public VoteResult voteResult;
	/**
	 * These holders are never null, so rows can read them without checks; they stay at zero for a
	 * topic without a vote.
	 */
	public Vote vote = new Vote();
	public Stats stats = new Stats();
	public Campaign campaign;
	public VoteStatus voteStatus = new VoteStatus();
	public VoteTime voteTime = new VoteTime();
	public String shareInfo, shareLink;
	public ArrayList<BaseJsonModel> replies = new ArrayList<BaseJsonModel>();
	public ArrayList<BaseJsonModel> users = new ArrayList<BaseJsonModel>();
	/**
	 * The object last parsed, which serialize copies as its base; null for a topic built in code.
	 */
	private JSONObject json;

	public static TopicInfo parse(JSONObject json) {
		// Null in gives null out, whereas fromJSON on null leaves the object unchanged.
		if (json == null) return null;
		TopicInfo t = new TopicInfo();
		t.fromJSON(json, null);
		return t;
	}

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		if (j == null) return;
		json = j;
		// topic_id wins; without it "id" is used, and 0 when both are missing.
		topicId = id = j.optLong("topic_id", j.optLong("id"));
		// Title and content default to empty strings, the other texts to null.
		title = j.optString("title", "");
		content = j.optString("content", "");
		summary = j.optString("summary", null);
		description = j.optString("description", null);
		coverUrl = j.optString("cover_url", null);
		createTime = time = j.optLong("create_time");
		categoryId = j.optInt("category");
		likeCount = j.optInt("like_count");
		replyCount = j.optInt("reply_count");
		shareCount = j.optInt("share_count");
		favoriteCount = j.optInt("favorite_count");
		type = j.optInt("type");
		viewType = j.optInt("view_type");
		liked = j.optBoolean("liked");
		favorited = j.optBoolean("favorited");
		shared = j.optBoolean("shared");
		// One server flag sets all three lock fields.
		locked = isLocked = replyLocked = j.optBoolean("locked");
		// A locked topic always counts as reply-disabled; e.g. locked true with reply_disabled
		// false still gives true.
		replyDisabled = j.optBoolean("reply_disabled") || locked;
		highlighted = j.optBoolean("highlighted");
		topped = j.optBoolean("topped");
		recommended = j.optBoolean("recommended");
		deleted = j.optBoolean("deleted");
		shareLink = j.optString("share_link", null);
		// Cleared before refilling, so the image aliases are refilled with it.
		images.clear();
		JSONArray a = j.optJSONArray("images");
		for (int i = 0; a != null && i < a.length(); i++) images.add(a.optString(i));
		JSONObject u = j.optJSONObject("author");
		// author, video, campaign and the vote holders are set only when their keys are present,
		// so a reused object keeps earlier values for absent keys.
		if (u != null) author = creator = UserInfo2.parse(u);
		JSONObject v = j.optJSONObject("video");
		if (v != null) {
			// One Author object stands behind both names.
			video = videoInfo = new Author();
			video.fromJSON(v, allJson);
		}
		JSONObject c = j.optJSONObject("campaign");
		if (c != null) {
			campaign = new Campaign();
			campaign.remainingTime = c.optLong("remaining_time");
			JSONArray r = c.optJSONArray("rewards");
			for (int i = 0; r != null && i < r.length(); i++) {
				KTRewardItem item = new KTRewardItem();
				item.fromJSON(r.optJSONObject(i), allJson);
				campaign.rewards.add(item);
			}
		}
		JSONObject vr = j.optJSONObject("vote");
		if (vr != null) {
			voteResult = new VoteResult();
			voteResult.fromJSON(vr, allJson);
			voteInfo = new VoteInfo();
			// The options list is shared with voteResult, not copied, so a change through either
			// is seen by both.
			voteInfo.options = voteResult.options;
			voteInfo.hasVoted = voteResult.hasVoted;
			voteInfo.voteType = voteType = voteResult.mode;
			// The total fills every vote-count name; e.g. 120 votes set totalVotes, votes,
			// voteCount and vote.count all to 120.
			voteInfo.totalVotes = voteInfo.votes = voteCount = voteResult.totalVotes;
			vote.count = voteResult.totalVotes;
			vote.itemCount = voteResult.options.size();
			// stats.count is the number of options, not the number of votes.
			stats.count = voteResult.options.size();
			// An ended vote forces a remaining time of 0, even if the answer still sends one.
			voteStatus.remainingTime = voteResult.ended ? 0 : vr.optLong("remaining_time");
			voteTime.remaining = (int) voteStatus.remainingTime;
			// 1: a vote still open (its header shows the time left), 0: none open
			voteState = voteStatus.remainingTime > 0 ? 1 : 0;
		}
	}

	/** The topic as JSON, read back by {@link #fromJSON}. */
	public String serialize() {
		try {
			// The kept object is copied through its text, so the puts below leave the parsed
			// original unchanged.
			JSONObject j = json != null ? new JSONObject(json.toString()) : new JSONObject();
			// Only these keys are overwritten; counts, flags, author and vote stay as the copied
			// object had them.
			j.put("topic_id", topicId != 0 ? topicId : id).put("title", title).put("content", content)
					.put("category", categoryId).put("type", type).put("images", new JSONArray(images));
			return j.toString();
		} catch (Exception e) {
			// Any failure gives null, so callers must handle a missing draft text.
			return null;
		}
	}

	@Override
	public String getId() {
		// fromJSON gives topicId and id the same value, but code may set only one; topicId is used
		// when non-zero.
		return String.valueOf(topicId != 0 ? topicId : id);
	}

	public String getContent() {
		return content;
	}

	public String getContentText() {
		// Falls back to the title when the content is null or empty.
		return TextUtils.isEmpty(content) ? title : content;
	}

	public String getSummary() {
		// The chain is summary, then content, then title.
		return TextUtils.isEmpty(summary) ? getContentText() : summary;
	}

	public List<String> getImageUrls() {
		return images;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public Author getVideo() {
		return video;
	}

	public boolean canReply() {
		// A deleted topic takes no replies even when replies were never disabled.
		return !replyDisabled && !deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isRemoved() {
		return deleted;
	}

	@Override
	public Displayable getParentItem() {
		return null;
	}

	@Override
	public String getTitleText() {
		return title;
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
		// The video serves as the Author, so a topic without a video gives null.
		return video;
	}

	@Override
	public boolean isMarked() {
		// A highlighted topic counts as marked.
		return highlighted;
	}
}
