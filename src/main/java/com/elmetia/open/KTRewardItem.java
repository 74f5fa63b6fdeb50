package com.elmetia.open;

import com.elmetia.model.JsonParsable;

import org.json.JSONObject;

/** One item of a reward the game hands out: its type, amount, name and icon. */
public class KTRewardItem implements JsonParsable {
	String typeId;
	long value;
	String name;
	String icon;

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		if (json == null) return;
		typeId = json.optString("type_id");
		value = json.optLong("value");
		name = json.optString("name");
		icon = json.optString("icon");
	}

	public String getTypeId() {
		return typeId;
	}

	public long getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
