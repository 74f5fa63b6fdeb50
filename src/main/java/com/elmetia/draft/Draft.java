/*
 * Holds one post draft (text, category, images, an Author in video, and for type 1 a TopicInfo)
 * and converts it to and from a JSON string under matching keys. contentHash summarizes the
 * editable parts. The first hash after construction is only a baseline. Later calls to
 * updateContentHash that see a different hash advance lastModifiedTime.
 */
package com.elmetia.draft;

import android.text.TextUtils;

import com.elmetia.context.ItemContract;
import com.elmetia.model.Author;
import com.elmetia.model.Identifiable;
import com.elmetia.model.ImageItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.TopicInfo;
import com.elmetia.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Draft implements ItemContract, Identifiable, JsonParsable {
	public int type = 0;
	public int category;
	public int contentHash;

	public long draftId;
	public String title;
	public String content;
	public String failureReason;
	public int status;
	public TopicInfo originalTopic;
	public Author video;
	/**
	 * Starts as a synchronized list, but fromJSON replaces it with a plain ArrayList whenever the
	 * JSON has an "images" array.
	 */
	public List<ImageItem> images = Collections.synchronizedList(new ArrayList<ImageItem>());

	public long lastModifiedTime;

	/**
	 * Package-private; the creation time in milliseconds doubles as the id, so drafts built in the
	 * same millisecond share an id.
	 */
	Draft() {
		draftId = System.currentTimeMillis();
		lastModifiedTime = draftId;
	}

	public boolean hasImages() {
		return images != null && !images.isEmpty();
	}

	/**
	 * The obj argument is ignored and everything comes from data. A null string leaves the draft
	 * untouched. A parse failure is logged and keeps the fields read before it.
	 */
	@Override
	public void fromJSON(JSONObject obj, String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				draftId = json.optLong("id");
				category = json.optInt("category");
				title = json.optString("title");
				content = json.optString("content");
				type = json.optInt("type");
				lastModifiedTime = json.optLong("lastModifiedTime");
				status = json.optInt("status");

				JSONArray jsonImages = json.optJSONArray("images");
				if (jsonImages != null) {
					images = new ArrayList<ImageItem>();
					int len = jsonImages.length();
					for (int i = 0; i < len; ++i) {
						ImageItem image = new ImageItem();
						image.fromJSON(null, jsonImages.getString(i));
						images.add(image);
					}
				}
				String jsonVideo = json.optString("video");
				if (!TextUtils.isEmpty(jsonVideo)) {
					video = new Author();
					video.fromJSON(null, jsonVideo);
				}

				// type 1 is a repost of an existing topic
				if (type == 1) {
					originalTopic = new TopicInfo();
					originalTopic.fromJSON(new JSONObject(json.optString("originalTopic")), json.optString("originalTopic"));
				}
				failureReason = json.optString("failureReason");

			} catch (Exception e) {
				Logger.error("KTDraft", "", e);
			}
			// Runs even after a parse failure; for a constructor-built draft contentHash is still
			// zero, so this sets the baseline without touching lastModifiedTime.
			updateContentHash();
		}
	}

	/**
	 * Returns null if any put or nested conversion throws; the exception is only logged.
	 */
	@Override
	public String toJSON() {
		String json = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", type);
			obj.put("id", draftId);
			obj.put("title", title);
			obj.put("category", category);
			obj.put("content", content);
			obj.put("lastModifiedTime", lastModifiedTime);
			obj.put("status", status);
			if (images != null) {
				JSONArray jsonImages = new JSONArray();
				for (ImageItem image : images) {
					jsonImages.put(image.toJSON());
				}
				obj.put("images", jsonImages);
			}
			if (video != null) {
				obj.put("video", video.toJSON());
			}
			if (type == 1) {
				obj.put("originalTopic", originalTopic.serialize());
			}
			obj.put("failureReason", failureReason);
			json = obj.toString();
		} catch (Exception e) {
			Logger.error("KTDraft", "", e);
		}

		return json;
	}

	@Override
	public String getId() {
		return String.valueOf(draftId);
	}

	/**
	 * Video and originalTopic are not checked, so a repost with no title, content or images counts
	 * as empty.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && (images == null || images.isEmpty());
	}

	public void addImage(String url, String path, boolean isLocal) {
		ImageItem image = new ImageItem();
		image.url = url;
		image.path = path;
		image.local = isLocal;
		images.add(image);
	}
	
	void prepareImages() throws IOException {
		for (ImageItem image : images) {
			image.prepare();
		}
	}

	/**
	 * Hashes content, category and every image path joined as text, where a null content appends
	 * "null"; content "hi", category 3 and one path "/a.png" hash the string "hi3/a.png". The time
	 * moves only when an earlier hash exists and differs, and the return says whether the hash
	 * changed.
	 */
	public boolean updateContentHash() {
		StringBuilder builder = new StringBuilder();
		builder.append(content);
		builder.append(category);
		if (images != null) {
			for (ImageItem image : images) {
				builder.append(image.path);
			}
		}
		int newHash = builder.toString().hashCode();
		boolean changed = (newHash != contentHash);
		if (changed && contentHash != 0) {
			lastModifiedTime = System.currentTimeMillis();
		}
		contentHash = newHash;
		return changed;
	}
}
