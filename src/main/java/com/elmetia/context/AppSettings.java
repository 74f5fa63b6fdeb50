/*
 * Keeps session-wide device details, persisted timestamps and flags, and five recent-history lists
 * as static fields. loadFromPreferences fills the scalar fields from DeviceUtils, the locale and
 * SharedPreferences, and records the first launch time once. It then starts a background thread
 * that loads the lists from the local SQLite database. saveToDatabaseAsync writes four scalars
 * back to preferences and rewrites the five tables from the lists on a thread of its own.
 */
package com.elmetia.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.common.LocalDatabase;
import com.elmetia.model.FeedItem;
import com.elmetia.model.PushMessage;
import com.elmetia.model.SearchRecord;
import com.elmetia.model.UserRecord;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppSettings {

	public static long lastKtOpenTime = 0;

	public static int communityReadMode = 0;

	public static boolean autoSaveEnabled = true;

	public static String deviceId;

	public static String deviceModel;

	public static String versionCode;

	public static String osVersion;

	public static String sdkVersion;

	public static String countryCode;

	public static String deviceName;

	public static long firstLaunchTime;

	public static String timeZoneName;

	public static int selectedVideoUrlIndex;

	public static int keyboardHeight;

	public static long lastEmailSendingTime;

	public static long lastOfflineStatusQueryTime;

	/**
	 * Each list is wrapped by Collections.synchronizedList, so a single call locks the list, but
	 * iterating over one still needs a synchronized block on that list.
	 */
	public static List<FeedItem> recentViewedTopics = Collections.synchronizedList(new ArrayList<FeedItem>());
	public static List<UserRecord> recentViewedUsers = Collections.synchronizedList(new ArrayList<UserRecord>());
	public static List<SearchRecord> recentSearchedTopics = Collections.synchronizedList(new ArrayList<SearchRecord>());
	public static List<SearchRecord> recentSearchedUsers = Collections.synchronizedList(new ArrayList<SearchRecord>());

	public static List<PushMessage> newestInboxInfo = Collections.synchronizedList(new ArrayList<PushMessage>());

	static void loadFromPreferences(Context context) {
		SharedPreferences preferences = Persistence.getPreferences(context);
		deviceId = DeviceUtils.getAppName(context);
		deviceModel = DeviceUtils.getVersionName(context);
		osVersion = DeviceUtils.getPackageName(context);
		sdkVersion = AppConfig.getSdkVersion(context);
		countryCode = Locale.getDefault().getCountry();
		deviceName = DeviceUtils.getLanguage(context);
		// Missing keys fall back to 0, so on a fresh install these counters and timestamps start
		// at zero.
		keyboardHeight = preferences.getInt("keyboardHight", 0);
		communityReadMode = preferences.getInt("kt_community_read_model", 0);
		selectedVideoUrlIndex = preferences.getInt("video_urls_selectedIndex", 0);
		lastEmailSendingTime = preferences.getLong("kt_last_request_emailsending_time", 0);
		lastOfflineStatusQueryTime = preferences.getLong("kt_last_query_chat_offlinestatus_time", 0);
		timeZoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
		// If the package lookup fails, the exception is swallowed and versionCode keeps its
		// previous value, which is null on the first load.
		try {
			versionCode = String.valueOf(context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode);
		} catch (Exception e) {
			// ignore
		}

		firstLaunchTime = preferences.getLong("kt_first_gamelaunch_time", 0);
		// Zero means the key was never written, so the current time becomes the first launch time
		// and is saved. Later loads read that stored value back unchanged.
		if (firstLaunchTime == 0) {
			firstLaunchTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = Persistence.getEditor(context);
			editor.putLong("kt_first_gamelaunch_time", firstLaunchTime);
			Persistence.commitAsync(editor);
		}

		lastKtOpenTime = preferences.getLong("kt_last_ktopen_time", 0);
		// The lists load on a separate thread, so they may still be empty when this method
		// returns.
		loadFromDatabaseAsync(context);
	}

	/**
	 * Only lastKtOpenTime, the two request timestamps and communityReadMode go back to
	 * preferences. Any exception from preferences or the database is logged and ends that save.
	 */
	public static synchronized void saveToDatabaseAsync(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					SharedPreferences.Editor editor = Persistence.getEditor(context);
					editor.putLong("kt_last_ktopen_time", lastKtOpenTime);
					editor.putLong("kt_last_request_emailsending_time", lastEmailSendingTime);
					editor.putLong("kt_last_query_chat_offlinestatus_time", lastOfflineStatusQueryTime);
					editor.putInt("kt_community_read_model", communityReadMode);
					Persistence.commitAsync(editor);

					SQLiteOpenHelper helper = LocalDatabase.createHelper(context);
					SQLiteDatabase database = helper.getWritableDatabase();
					// All five replaceRows calls share one transaction. setTransactionSuccessful
					// before endTransaction commits them together, and an exception jumps to the
					// catch before that point.
					database.beginTransaction();
					LocalDatabase.replaceRows(database, "recent_viewed_topics", recentViewedTopics);
					LocalDatabase.replaceRows(database, "recent_viewed_users", recentViewedUsers);
					LocalDatabase.replaceRows(database, "recent_searched_topics", recentSearchedTopics);
					LocalDatabase.replaceRows(database, "recent_searched_users", recentSearchedUsers);
					LocalDatabase.replaceRows(database, "table_newest_inbox_info", newestInboxInfo);
					database.setTransactionSuccessful();
					database.endTransaction();
					database.close();
				} catch (Exception e) {
					Logger.error(this.getClass().getSimpleName(), "", e);
				}
			}
		}.start();
	}

	/**
	 * Each table is loaded into its matching static list, and loadRows is passed the model class
	 * of that table's rows.
	 */
	public static synchronized void loadFromDatabaseAsync(final Context context) {
		new Thread() {
			@Override
			public void run() {
				SQLiteOpenHelper helper = LocalDatabase.createHelper(context);
				SQLiteDatabase database = helper.getReadableDatabase();
				database.beginTransaction();
				LocalDatabase.loadRows(database, "recent_viewed_topics", recentViewedTopics, FeedItem.class);
				LocalDatabase.loadRows(database, "recent_viewed_users", recentViewedUsers, UserRecord.class);
				LocalDatabase.loadRows(database, "recent_searched_topics", recentSearchedTopics, SearchRecord.class);
				LocalDatabase.loadRows(database, "recent_searched_users", recentSearchedUsers, SearchRecord.class);
				LocalDatabase.loadRows(database, "table_newest_inbox_info", newestInboxInfo, PushMessage.class);
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
			}
		}.start();
	}
}
