/*
 * Wraps one row of a topic list: fromJSON parses the topic and exposes the same object as model.
 * The row's id is the topic's, or null when the row had no JSON.
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;

import org.json.JSONObject;

/** One row of a topic list answer ("topics"): the topic, also read as the row's model. */
public class TopicItem implements JsonParsable, IdentifiableItem {
	public TopicInfo topic;
	public IdentifiableItem model;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		topic = TopicInfo.parse(json);
		model = topic;
	}

	@Override
	public String getId() {
		return topic == null ? null : topic.getId();
	}
}
