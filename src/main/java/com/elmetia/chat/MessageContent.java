/*
 * Carries a card message's fields between topic objects and JSON. setData copies them from a
 * TopicInfo or a Displayable, toJson writes every field under snake_case keys, and fromJson reads
 * those same keys back. The two key lists must therefore stay in step, or a field will be lost on
 * the way through JSON.
 */
package com.elmetia.chat;

import com.elmetia.model.TopicInfo;
import com.elmetia.topic.item.Displayable;

import org.json.JSONObject;

import java.util.List;

/** A card message (type 10): a topic or link with its title, text and image. */
public class MessageContent {
	public String title;
	public String subtitle;
	public String text;
	public String textFallback;
	public String description;
	public String url;
	public String targetId;
	public String imageUrl;
	public int displayFlag;
	public int displayType;
	public int width;
	public int height;

	/** Fills the card from a topic (a TopicInfo, or a Displayable from the recent list). */
	public void setData(Object topic) {
		// A topic of any other type, or null, leaves the fields as they were; only textFallback
		// and description are then recopied from them.
		if (topic instanceof TopicInfo) {
			TopicInfo t = (TopicInfo) topic;
			targetId = String.valueOf(t.topicId);
			title = t.title;
			text = t.getContentText() == null ? null : t.getContentText().toString();
			imageUrl = first(t.getImageUrls());
		} else if (topic instanceof Displayable) {
			Displayable d = (Displayable) topic;
			targetId = d.getId();
			title = d.getTitleText();
			text = d.getContentText() == null ? null : d.getContentText().toString();
			imageUrl = first(d.getImageUrls());
		}
		// The fallback and description always mirror the title and text here, so a caller that
		// needs them different must set them after this call.
		textFallback = title;
		description = text;
	}

	static String first(List<String> urls) {
		// A null or empty list gives null, so a topic without images leaves imageUrl null.
		return urls == null || urls.isEmpty() ? null : urls.get(0);
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			// Each put returns the same object, so one chain writes all twelve fields; a
			// JSONException is rethrown unchecked so callers need no catch.
			o.put("title", title).put("subtitle", subtitle).put("text", text).put("text_fallback", textFallback)
					.put("description", description).put("url", url).put("target_id", targetId).put("image_url", imageUrl)
					.put("display_flag", displayFlag).put("display_type", displayType).put("width", width).put("height", height);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static MessageContent fromJson(JSONObject o) {
		MessageContent c = new MessageContent();
		if (o != null) {
			// The null default keeps absent keys null rather than empty strings; the int fields
			// fall back to 0.
			c.title = o.optString("title", null);
			c.subtitle = o.optString("subtitle", null);
			c.text = o.optString("text", null);
			c.textFallback = o.optString("text_fallback", null);
			c.description = o.optString("description", null);
			c.url = o.optString("url", null);
			c.targetId = o.optString("target_id", null);
			c.imageUrl = o.optString("image_url", null);
			c.displayFlag = o.optInt("display_flag");
			c.displayType = o.optInt("display_type");
			c.width = o.optInt("width");
			c.height = o.optInt("height");
		}
		return c;
	}
}
