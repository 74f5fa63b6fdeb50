/*
 * Reads a share's answer: its validity, its reward id and the rewards parsed as KTRewardItem, then
 * derives rewardAvailable from the first and last of these.
 */
package com.elmetia.model;

import com.elmetia.open.KTRewardItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The answer to a share: whether a reward can be claimed for it, and which. */
public class ShareResult implements JsonParsable {
	public boolean rewardAvailable, valid;
	public String rewardId, rewardIds;
	public ArrayList<JsonParsable> rewards = new ArrayList<JsonParsable>();

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		valid = json.optBoolean("valid");
		rewardId = rewardIds = json.optString("reward_id", null);
		rewards.clear();
		JSONArray a = json.optJSONArray("rewards");
		for (int i = 0; a != null && i < a.length(); i++) {
			KTRewardItem r = new KTRewardItem();
			r.fromJSON(a.optJSONObject(i), allJson);
			rewards.add(r);
		}
		// Both must hold: valid true with no rewards, or rewards on an invalid share, gives false.
		rewardAvailable = valid && !rewards.isEmpty();
	}
}
