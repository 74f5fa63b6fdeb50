/*
 * Maps one JSON response into six lists for a forum home screen, plus the collectionMore flag.
 * fromJSON clears each list before refilling it, so a reused instance holds only the latest
 * response. A missing or non-array key leaves that list empty.
 */
package com.elmetia.pagination;

import com.elmetia.model.CollectionInfo;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.UserInfo2;
import com.elmetia.model.SdkConfig.CategoryItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumHomeData implements JsonParsable {
	public ArrayList<TopicInfo> featuredTopics = new ArrayList<TopicInfo>();
	public ArrayList<TopicInfo> highlightTopics = new ArrayList<TopicInfo>();
	public ArrayList<TopicInfo> popularTopics = new ArrayList<TopicInfo>();
	public ArrayList<CategoryItem> topicCategories = new ArrayList<CategoryItem>();
	public ArrayList<CollectionInfo> collections = new ArrayList<CollectionInfo>();
	public ArrayList<UserInfo2> influenceTops = new ArrayList<UserInfo2>();
	public boolean collectionMore = false;

	@Override
	public void fromJSON(JSONObject json, String rawData) {
		featuredTopics.clear();
		JSONArray jsonList = json.optJSONArray("featured_topics");
		// optJSONArray returns null for a missing key or a non-array value, so count becomes 0 and
		// the loop is skipped.
		int count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			// A non-object element gives optJSONObject null. Whatever TopicInfo.parse returns for
			// it is still added, so each list's length always equals its array's length.
			TopicInfo obj = TopicInfo.parse(jsonList.optJSONObject(i));
			featuredTopics.add(obj);
		}

		highlightTopics.clear();
		jsonList = json.optJSONArray("highlight_topics");
		count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			TopicInfo obj = TopicInfo.parse(jsonList.optJSONObject(i));
			highlightTopics.add(obj);
		}

		topicCategories.clear();
		jsonList = json.optJSONArray("topic_categories");
		count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			// CategoryItem is filled in place by its own parse method rather than built by a
			// static factory, so a new instance is needed for each element.
			CategoryItem obj = new CategoryItem();
			obj.parse(jsonList.optJSONObject(i));
			topicCategories.add(obj);
		}
		
		// Any positive integer turns collectionMore on. A missing key, zero, a negative number or
		// a non-numeric value reads as 0 and leaves it off.
		collectionMore = json.optInt("collection_more") > 0 ? true : false;
		collections.clear();
		jsonList = json.optJSONArray("collections");
		count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			CollectionInfo obj = CollectionInfo.parse(jsonList.optJSONObject(i));
			collections.add(obj);
		}
		
		// Same clear-then-refill pattern; each key is looked up by name, so the order of keys in
		// the response does not matter.
		influenceTops.clear();
		jsonList = json.optJSONArray("influence_tops");
		count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			UserInfo2 obj = UserInfo2.parse(jsonList.optJSONObject(i));
			influenceTops.add(obj);
		}

		popularTopics.clear();
		jsonList = json.optJSONArray("popular_topics");
		count = (jsonList == null ? 0 : jsonList.length());
		for (int i = 0; i < count; i++) {
			TopicInfo obj = TopicInfo.parse(jsonList.optJSONObject(i));
			popularTopics.add(obj);
		}
	}

}
