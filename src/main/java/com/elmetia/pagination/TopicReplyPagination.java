/*
 * Parses a paged reply list for one topic. The Paginator base reads the shared fields, topicId
 * comes from topic_id (empty when missing), and the list under listKey is rebuilt into a fresh
 * items list with one itemClass instance created per element.
 */
package com.elmetia.pagination;

import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends Paginator {
	public String topicId;

	public TopicReplyPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}

	@Override
	public void fromJSON(JSONObject json, String rawData) {
		super.fromJSON(json, rawData);

		topicId = json.optString("topic_id");

		JSONArray jsonList = json.optJSONArray(listKey);
		int count = (jsonList == null ? 0 : jsonList.length());
		items = new ArrayList<JsonParsable>();
		for (int i = 0; i < count; i++) {
			// If itemClass is null or not a JsonParsable, items stays empty even when count is
			// positive. A failed instantiation only logs and drops that element.
			if (itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
				try {
					JsonParsable obj = (JsonParsable) itemClass.newInstance();
					obj.fromJSON(jsonList.optJSONObject(i), rawData);
					items.add(obj);
				} catch (InstantiationException e) {
					Logger.error("KTTopicReplyPagination", "", e);
				} catch (IllegalAccessException e) {
					Logger.error("KTTopicReplyPagination", "", e);
				}
			}
		}

	}
}
