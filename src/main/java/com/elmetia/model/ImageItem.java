/*
 * Only url, path and local survive toJSON and fromJSON; id, uri, text, bitmap and data are lost.
 * For that reason prepare writes a local image that has only a bitmap to a file before saving, so
 * its path can restore it later.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elmetia.cache.ContextHolder;
import com.elmetia.config.IdentifiableItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A photo: picked from the device (its MediaStore id, file path and content uri), cropped (the
 * bitmap), or on the server (url), with a caption text or encoded bytes where a page has them.
 * Drafts keep it as JSON (url, path, local).
 */
public class ImageItem implements IdentifiableItem, JsonParsable {
	public String id;
	public String path;
	public Uri uri;
	public String url;
	public String text;
	public Bitmap bitmap;
	public byte[] data;
	/** Not yet uploaded: the image is on this device. */
	public boolean local;

	@Override
	public String getId() {
		return id;
	}

	/** Fills from the object, or when it is null from the JSON text. */
	@Override
	public void fromJSON(JSONObject json, String allJson) {
		try {
			if (json == null) {
				json = new JSONObject(allJson);
			}
		} catch (Exception e) {
			return;
		}
		// Missing keys give a null url or path and local false.
		url = json.optString("url", null);
		path = json.optString("path", null);
		local = json.optBoolean("local");
	}

	public String toJSON() {
		try {
			// Null url or path is left out, because org.json drops keys put with null.
			return new JSONObject().put("url", url).put("path", path).put("local", local).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	/** Before it is saved: a local image that is only a bitmap (a cropped one) gets a file. */
	public void prepare() throws IOException {
		// Nothing to do when the image is not local, has no bitmap, or already has a file that
		// exists.
		if (!local || bitmap == null || (path != null && new File(path).exists())) {
			return;
		}
		File dir = new File(ContextHolder.getContext().getFilesDir(), "elmetia_images");
		// Fails only when the folder is missing and cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("mkdir failed: " + dir);
		}
		// The name combines the current ms and the bitmap's identity hash, for example
		// image_<ms>_<hash>.jpg.
		File file = new File(dir, "image_" + System.currentTimeMillis() + "_" + System.identityHashCode(bitmap) + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Written as JPEG at quality 90.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// The stream is closed even when compress throws.
			out.close();
		}
		// path is set only after the file has been written, so a failure leaves the old path in
		// place.
		path = file.getPath();
	}
}
