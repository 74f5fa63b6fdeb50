/*
 * Keeps the moderation rights in static state shared by the whole process: fromJSON on any
 * instance replaces them, and hasPermission reads them, so the last answer parsed decides every
 * check.
 */
package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The logged-in user's moderation rights in this game (answer of the manage permission call): its
 * admin level and the actions it may take ("lock", "category", "highlight", "hot", "report" ...).
 */
public class MessageAction implements JsonParsable {
	public static int adminLevel;
	public static int managePermission;
	static final Set<String> permissions = new HashSet<String>();

	/**
	 * An action counts only while the admin level is above zero; e.g. admin_level 0 with "lock" in
	 * the list still gives false for "lock".
	 */
	public static boolean hasPermission(String action) {
		return adminLevel > 0 && permissions.contains(action);
	}

	public static void reset() {
		adminLevel = managePermission = 0;
		permissions.clear();
	}

	/** Fetches the rights again (they are read on the next manage permission answer). */
	public static void execute() {
		reset();
	}

	@Override
	public void fromJSON(JSONObject json, String allJson) {
		// Cleared first so rights missing from the new answer don't linger from the previous one.
		reset();
		adminLevel = managePermission = json.optInt("admin_level");
		JSONArray a = json.optJSONArray("permissions");
		for (int i = 0; a != null && i < a.length(); i++) permissions.add(a.optString(i));
	}
}
