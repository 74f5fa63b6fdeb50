/*
 * Converts an image's url, local path and size to and from the JSON kept in a message's content.
 */
package com.elmetia.chat;

import org.json.JSONObject;

/**
 * An image of a chat message (type 2), or an avatar: the uploaded image's url and size, and the
 * local file it was sent from.
 */
public class ImageContent {
	public String url;
	public String path;
	public int width;
	public int height;

	public String getUrl() {
		return url;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			// In org.json, putting null removes the key, so a missing url or path is left out of
			// the JSON rather than stored as null.
			o.put("url", url).put("path", path).put("width", width).put("height", height);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static ImageContent fromJson(JSONObject o) {
		ImageContent c = new ImageContent();
		// A null object gives an empty image: null url and path, zero size.
		if (o != null) {
			c.url = o.optString("url", null);
			c.path = o.optString("path", null);
			c.width = o.optInt("width");
			c.height = o.optInt("height");
		}
		return c;
	}
}
