/*
 * fromJSON reads only the interstitial fields, taking them from the data object when there is one
 * and otherwise from the top level, and turns second counts into ms. The country fields and the
 * display counters are not read here. buildImageUrl turns a parsed region into pixel bounds for a
 * loaded bitmap, and recordClick sets the click flag.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A country of the phone-number picker (PhoneAreaCodes): its name, ISO country code (e.g. "CN") and
 * dialling code (area code, e.g. "86"), which the phone log-in and SMS calls send as the region code.
 * <p>
 * Also an interstitial notice of a point (InterstitialManager, the answer of
 * game/intersitial/query as InterstitialResult): its image, its click and close regions, and the
 * display rules with the counters the interstitial store keeps per point.
 */
public class GameInfo implements JsonParsable {
	public int index;
	public String name;
	public String areaCode;
	public String countryCode;
	public String displayName;

	/** Null when the point has no interstitial. */
	public String interstitialId;
	public String point;
	public String imageUrl;
	public Bitmap image;
	public int type;
	/** Seconds to wait before showing. */
	public int displayDelay;
	/** When the notice expires, in ms. */
	public long expireTime;
	/** 1: shown once; 0: shown again after showDelay (ms) unless clicked with stopOnClick 1. */
	public int showLimit;
	public int stopOnClick;
	public long showDelay;
	public int isClicked;
	public long lastShowTime;
	public int showAmount;
	/** left, top, right, bottom as fractions of the image. */
	public float[] clickRegion, closeRegion;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		// Accepts either the whole answer or its inner data object.
		JSONObject o = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
		// has() keeps interstitialId null when the key is absent, which marks a point with no
		// interstitial.
		interstitialId = o.has("intersitial_id") ? o.optString("intersitial_id") : null;
		imageUrl = o.optString("image_url");
		type = o.optInt("type");
		displayDelay = o.optInt("display_delay");
		// Seconds to ms; for example 30 becomes 30000.
		expireTime = o.optLong("expire_time") * 1000;
		showLimit = o.optInt("show_limit");
		stopOnClick = o.optInt("stop_on_click");
		showDelay = o.optLong("show_delay") * 1000;
		clickRegion = region(o.optJSONArray("click_region"));
		closeRegion = region(o.optJSONArray("close_region"));
	}

	static float[] region(JSONArray a) {
		// Anything other than an array of exactly four values gives no region.
		if (a == null || a.length() != 4) {
			return null;
		}
		float[] r = new float[4];
		for (int i = 0; i < 4; i++) {
			// Entries that are not numbers become NaN through optDouble.
			r[i] = (float) a.optDouble(i);
		}
		return r;
	}

	/** The region (fractions of the image) in the pixels of a width x height bitmap; empty without one. */
	public Rect buildImageUrl(float[] region, int width, int height) {
		if (region == null) {
			return new Rect();
		}
		// Worked example: region {0.8, 0, 1, 0.2} on a 500x300 bitmap gives Rect(400, 0, 500, 60).
		return new Rect(Math.round(region[0] * width), Math.round(region[1] * height),
				Math.round(region[2] * width), Math.round(region[3] * height));
	}

	/** Marks the notice clicked (InterstitialManager keeps it and reports the click). */
	public void recordClick() {
		isClicked = 1;
	}
}
