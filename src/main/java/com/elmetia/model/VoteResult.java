package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A topic's vote as the server answers it (in the topic, and after a vote): its options (each the
 * topic it stands for, listed in topics) with, side by side, each option's count and whether the user
 * chose it.
 */
public class VoteResult implements JsonParsable {
	/** An option as the vote list shows it; the row reads it as its VoteOption (id, kind). */
	public static class Option extends VoteOption {
		public int id;
		public String imageUrl;
		public String text;
	}

	public static class Result {
		public int count;
		public boolean voted;
	}

	/** The option a vote row stands for: its id and kind (1 a video). */
	public static class VoteOption {
		public long id;
		public int kind;
	}

	public ArrayList<Option> options = new ArrayList<Option>();
	public ArrayList<Result> results = new ArrayList<Result>();
	public ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();
	/** 0 one choice, 1 several. */
	public int mode;
	public boolean ended;
	public boolean hasVoted;
	public int totalVotes;
	public int votes;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) return;
		mode = json.optInt("mode");
		ended = json.optBoolean("ended");
		options.clear();
		results.clear();
		JSONArray a = json.optJSONArray("options");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			Option op = new Option();
			op.id = o.optInt("id");
			((VoteOption) op).id = op.id;
			op.kind = o.optInt("kind");
			op.text = o.optString("text");
			op.imageUrl = o.optString("image_url", null);
			options.add(op);
			Result r = new Result();
			r.count = o.optInt("count");
			r.voted = o.optBoolean("voted");
			hasVoted |= r.voted;
			totalVotes += r.count;
			results.add(r);
		}
		votes = totalVotes;
		topics.clear();
		JSONArray t = json.optJSONArray("topics");
		for (int i = 0; t != null && i < t.length(); i++) topics.add(TopicInfo.parse(t.optJSONObject(i)));
	}
}
