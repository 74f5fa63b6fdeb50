/*
 * parse builds a collection from one JSON object, filling its fields and turning each topics entry
 * into a TopicInfo. The parsing here never sets rewards, so it stays null unless a caller fills
 * it.
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.open.KTRewardItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A collection of topics (the server's lists and detail). */
public class CollectionInfo implements JsonParsable, IdentifiableItem {
	/**
	 * The rewards of a collection: its reward items and the remaining time.
	 */
	public static class Rewards {
		public ArrayList<KTRewardItem> items = new ArrayList<KTRewardItem>();
		public long remainTime;
	}

	public String id;
	public String title, content, coverUrl, link;
	public int likeCount, viewCount;
	public boolean showNew;
	public ArrayList<JsonParsable> topics = new ArrayList<JsonParsable>();
	public Rewards rewards;
	public String shareParam, shareTag;

	public static CollectionInfo parse(JSONObject json) {
		CollectionInfo c = new CollectionInfo();
		c.fromJSON(json, null);
		return c;
	}

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		if (j == null) return;
		// Prefers collection_id, then id, then an empty string.
		id = j.optString("collection_id", j.optString("id"));
		title = j.optString("title", "");
		content = j.optString("content", "");
		coverUrl = j.optString("cover_url", null);
		link = j.optString("link", null);
		likeCount = j.optInt("like_count");
		viewCount = j.optInt("view_count");
		showNew = j.optBoolean("show_new");
		shareParam = j.optString("share_param", null);
		shareTag = j.optString("share_tag", null);
		// Topics are cleared before refilling, so parsing again replaces them.
		topics.clear();
		JSONArray a = j.optJSONArray("topics");
		for (int i = 0; a != null && i < a.length(); i++) topics.add(TopicInfo.parse(a.optJSONObject(i)));
	}

	@Override
	public String getId() {
		return id;
	}
}
