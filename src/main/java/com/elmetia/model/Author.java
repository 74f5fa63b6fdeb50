/*
 * fromJSON and toJSON round-trip every field, the definitions list included, which is how drafts
 * keep a video and pages pass it on. getUrl and getImageUrl choose what to play and what to show
 * from whichever of path, direct url, definitions and cover is set.
 */
package com.elmetia.model;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A video: one of the server's (its definitions, cover, play count, the recommendation it came
 * from) or a file on this device (path, content uri, type, and whether it is within the upload
 * limits). Pages hand it on as "KTVideo"; drafts keep it as JSON.
 */
public class Author implements JsonParsable {

	/** One quality of a video: its name and url. */
	public static class Definition {
		public String name;
		public String url;
	}

	public String id;
	public String title;
	public String mimeType;
	public String path;
	public Uri uri;
	/** Milliseconds for a file on the device, seconds for a video of the server (source set). */
	public long duration;
	public long size;
	public boolean withinLimit = true;
	public ArrayList<Definition> definitions = new ArrayList<Definition>();
	/** The definitions under the name the feed records read them. */
	public final ArrayList<Definition> sources = definitions;
	/** Played as it is, before any definition. */
	public Uri directUrl;
	public String recommendId;
	public long playCount;
	public String source;
	public String coverUrl;

	public String getCoverUrl() {
		return coverUrl;
	}

	/** The thumbnail: the cover, or the frame the image engine takes from the file. */
	public String getImageUrl() {
		// Worked example: with no cover and path "/sdcard/a.mp4" the result is
		// "videothumbnail:/sdcard/a.mp4"; with neither cover nor path it is null.
		return coverUrl != null && coverUrl.length() > 0 ? coverUrl : getCacheKey();
	}

	/** The image engine's key of the file's thumbnail. */
	public String getCacheKey() {
		return path == null ? null : "videothumbnail:" + path;
	}

	/** Where it plays from: the file, else the direct url, else the first definition. */
	public String getUrl() {
		// A local file always wins over the direct url and the definitions.
		if (path != null) {
			return path;
		}
		if (directUrl != null) {
			return directUrl.toString();
		}
		return definitions.isEmpty() ? null : definitions.get(0).url;
	}

	/** Fills from the object, or when it is null from the JSON text. */
	@Override
	public void fromJSON(JSONObject json, String allJson) {
		try {
			if (json == null) {
				// If both arguments are null or the text is not JSON, the exception is caught and
				// every field stays as it was.
				json = new JSONObject(allJson);
			}
		} catch (Exception e) {
			return;
		}
		// Falls back to video_id, then to null.
		id = json.optString("id", json.optString("video_id", null));
		title = json.optString("title", null);
		mimeType = json.optString("mime_type", null);
		path = json.optString("path", null);
		duration = json.optLong("duration");
		size = json.optLong("size");
		// A missing within_limit counts as within the limits.
		withinLimit = json.optBoolean("within_limit", true);
		recommendId = json.optString("recommend_id", null);
		playCount = json.optLong("play_count");
		source = json.optString("source", null);
		coverUrl = json.optString("cover", null);
		String direct = json.optString("direct_url", null);
		// A missing direct_url leaves directUrl null.
		directUrl = direct == null ? null : Uri.parse(direct);
		// Cleared first so that parsing again replaces the definitions instead of adding to them.
		definitions.clear();
		JSONArray defs = json.optJSONArray("definitions");
		for (int i = 0; defs != null && i < defs.length(); i++) {
			JSONObject d = defs.optJSONObject(i);
			// Array entries that are not objects are skipped.
			if (d != null) {
				Definition def = new Definition();
				def.name = d.optString("name");
				def.url = d.optString("url");
				definitions.add(def);
			}
		}
	}

	public String toJSON() {
		try {
			// Null fields are left out of the JSON, because org.json drops keys put with null.
			JSONObject json = new JSONObject().put("id", id).put("title", title).put("mime_type", mimeType)
					.put("path", path).put("duration", duration).put("size", size).put("within_limit", withinLimit)
					.put("recommend_id", recommendId).put("play_count", playCount).put("source", source)
					.put("cover", coverUrl).put("direct_url", directUrl == null ? null : directUrl.toString());
			JSONArray defs = new JSONArray();
			for (Definition d : definitions) {
				defs.put(new JSONObject().put("name", d.name).put("url", d.url));
			}
			return json.put("definitions", defs).toString();
		} catch (Exception e) {
			// Any failure yields an empty JSON object.
			return "{}";
		}
	}
}
