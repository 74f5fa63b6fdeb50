/*
 * Keeps the game's settings in static fields shared across the process, all written by
 * applyBaseInfo from one JSON text. loadConfig feeds it the saved text at start, and saveConfig
 * stores the last text taken in. A parse failure logs and returns before the flags refresh and the
 * notification, so listeners only hear of settings that were read to the end. The enabled checks
 * need configLoaded, so before any settings arrive the service counts as off.
 */
package com.elmetia.model;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.context.FeatureFlags;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game's settings from the server's base info (kept in preferences between runs) and the SDK's
 * start state. Each time settings are taken in, notification 3003 tells that the service state may
 * have changed (firstInt 1: fresh from the server, 0: from storage); the online feature flags are
 * taken from the settings first.
 */
public class SdkConfig {
	/**
	 * Preference key under which saveConfig stores and loadConfig reads the raw base-info text.
	 */
	static final String PREF_KEY = "kt_sdk_config";

	/** The SDK's start steps have all run. */
	public static boolean initialized;
	/** Settings are there (from the server or storage). */
	public static boolean configLoaded;
	public static boolean retried, retrying;
	public static int retryCount;
	/** The last settings as the server sent them. */
	public static String baseInfoJson;

	public static String appKey;
	public static int appId, gameId, serviceType;
	public static String appName;
	public static boolean enabled;
	public static boolean portalEnabled;
	public static long features, flags;
	public static int onlineCount;
	public static String serverAddress;
	public static String shareUrlFormat;
	public static String umengAppKey, legacyUmengAppKey;
	public static String businessMode;
	public static JSONObject taggingConfig, analyticsConfig;
	public static AbTest abTest;
	public static boolean httpApi, forceHttp;
	public static int userId;
	public static String userToken;

	/** The game's topic categories and the reasons a report can give (base info). */
	public static ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	public static ArrayList<ReportReason> reportReasons = new ArrayList<ReportReason>();

	/** A topic category: its id, name and icon. */
	public static class CategoryItem {
		public int id;
		public String name, iconUrl, imageUrl;

		/**
		 * Returns itself so a list can be filled in one expression; a null object gives a category
		 * with id 0 and null names.
		 */
		public CategoryItem parse(JSONObject o) {
			if (o != null) {
				id = o.optInt("id");
				name = o.optString("name");
				iconUrl = imageUrl = o.optString("icon_url", null);
			}
			return this;
		}
	}

	/** A reason a report can give, and whether the reporting user picked it. */
	public static class ReportReason {
		public String id, name;
		public boolean selected;
	}

	/** The category of the id, or null. */
	public static CategoryItem getCategory(int id) {
		// Linear scan; with duplicate ids the first in server order wins.
		for (CategoryItem c : categories) if (c.id == id) return c;
		return null;
	}

	/** The A/B test group the game's player is in. */
	public static class AbTest {
		public String role, experimentId;
	}

	/** Takes in the base info (type 1: from the server, 0: from storage) and posts 3003. */
	public static synchronized void applyBaseInfo(String json, int type) {
		try {
			JSONObject o = new JSONObject(json);
			// Set only after the text has parsed as JSON, so saveConfig never stores unparseable
			// text.
			baseInfoJson = json;
			// The current key is kept when the answer has none.
			appKey = o.optString("game_key", appKey);
			// appId and gameId always get the same value, 0 when the key is missing.
			appId = gameId = o.optInt("game_id");
			// Defaults to the game id; e.g. game_id 42 without service_type gives 42.
			serviceType = o.optInt("service_type", gameId);
			appName = o.optString("name");
			enabled = o.optBoolean("enabled");
			portalEnabled = o.optBoolean("portal_enabled");
			features = o.optLong("features");
			flags = o.optLong("flags");
			// 1 when the answer has no retry count.
			retryCount = o.optInt("retry_count", 1);
			onlineCount = o.optInt("online_count");
			serverAddress = o.optString("server_address");
			shareUrlFormat = o.optString("share_url_format");
			umengAppKey = o.optString("umeng_app_key");
			legacyUmengAppKey = o.optString("legacy_umeng_app_key");
			businessMode = o.optString("business_mode");
			httpApi = o.optBoolean("http_api");
			taggingConfig = o.optJSONObject("tagging");
			analyticsConfig = o.optJSONObject("analytics");
			// abTest is replaced only when present, so an answer without it keeps the previous
			// group.
			JSONObject ab = o.optJSONObject("abtest");
			if (ab != null) {
				abTest = new AbTest();
				abTest.role = ab.optString("role");
				abTest.experimentId = ab.optString("exp_id");
			}
			// Each list is built fresh and swapped in whole, so a reader iterating categories or
			// reportReasons never sees a half-filled list.
			ArrayList<CategoryItem> cats = new ArrayList<CategoryItem>();
			JSONArray a = o.optJSONArray("categories");
			for (int i = 0; a != null && i < a.length(); i++) cats.add(new CategoryItem().parse(a.optJSONObject(i)));
			categories = cats;
			ArrayList<ReportReason> reasons = new ArrayList<ReportReason>();
			a = o.optJSONArray("report_reasons");
			for (int i = 0; a != null && i < a.length(); i++) {
				ReportReason r = new ReportReason();
				// An element that is not an object makes this line throw; the catch then logs and
				// returns without setting configLoaded or posting the notification.
				r.id = a.optJSONObject(i).optString("id");
				r.name = a.optJSONObject(i).optString("name");
				reasons.add(r);
			}
			reportReasons = reasons;
			configLoaded = true;
		} catch (Exception e) {
			Logger.error("SdkConfig", "", e);
			return;
		}
		FeatureFlags.refreshOnlineFlags();
		Notification n = new Notification(3003);
		n.firstInt = type;
		NotificationCenter.postNotification(n);
	}

	public static void saveConfig(Context context) {
		// Nothing is written without a context or before any settings were taken in.
		if (context != null && baseInfoJson != null) Persistence.saveString(context, PREF_KEY, baseInfoJson);
	}

	public static void loadConfig(Context context) {
		// Nothing saved, or an empty value, leaves the settings as they are.
		String saved = Persistence.loadString(context, null, PREF_KEY, null);
		if (!TextUtils.isEmpty(saved)) applyBaseInfo(saved, 0);
	}

	/** The server has the service on for this game. */
	public static boolean isEnabledByServer() {
		return configLoaded && enabled;
	}

	public static boolean isEnabled() {
		return isEnabledByServer();
	}

	public static boolean isServiceEnabled() {
		return isEnabledByServer();
	}

	/** Started and on: the community can be shown. */
	public static boolean isReady() {
		// Needs both the start steps and the server's switch; settings read from storage are
		// enough for the switch.
		return initialized && isEnabled();
	}

	/** Feature bit n of the base info. */
	public static boolean isFeatureEnabled(int n) {
		// Bits count from the lowest; e.g. features 5 (binary 101) gives true for 0 and 2 and
		// false for 1. A long shift uses only the low six bits of n, so n 64 tests bit 0 again.
		return (features & (1L << n)) != 0;
	}

	/** Flag bit n of the base info. */
	public static boolean isSet(int n) {
		// The same bit rule as isFeatureEnabled, applied to flags.
		return (flags & (1L << n)) != 0;
	}
}
