/*
 * Keeps the SDK's short local lists in one SQLite file. createHelper builds every table from
 * tables() when the file is first created. loadRows reads a table back into a list of DbRecord
 * objects ordered by _id, and replaceRows saves a list by emptying the table and inserting its
 * valid records one by one. Every table gets an autoincrement _id, so rows come back in the order
 * they were inserted, and a list saved and then loaded keeps its order.
 */
package com.elmetia.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.DbRecord;
import com.elmetia.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's local lists (recent topics, users, searches, newest inbox message) in SQLite. Each table
 * keeps its rows in list order.
 */
public class LocalDatabase {
	static final String NAME = "elmetia_local.db";

	/** The tables and their columns (besides the row's place in the list). */
	static Map<String, Map<String, String>> tables() {
		// Every column is TEXT except influence_points, and no column type says PRIMARY KEY, so
		// createTables gives every table here the _id key.
		Map<String, Map<String, String>> t = new HashMap<String, Map<String, String>>();
		t.put("recent_viewed_topics", columns("id", "title", "content", "image", "video", "creator_nickname",
				"creator_avatar", "creator_userid"));
		Map<String, String> users = columns("id", "nickname", "gender", "headurl");
		users.put("influence_points", "INTEGER");
		t.put("recent_viewed_users", users);
		t.put("recent_searched_topics", columns("keyword"));
		t.put("recent_searched_users", columns("keyword"));
		t.put("table_newest_inbox_info", columns("keyword_inbox"));
		return t;
	}

	/**
	 * Each name gets type TEXT; since this is a HashMap, the columns appear in the CREATE
	 * statement in hash order, not in argument order.
	 */
	static Map<String, String> columns(String... names) {
		Map<String, String> c = new HashMap<String, String>();
		for (String n : names) c.put(n, "TEXT");
		return c;
	}

	public static SQLiteOpenHelper createHelper(Context context) {
		// onCreate runs only when the database file does not exist yet, and onUpgrade does
		// nothing, so a table added to tables() reaches an existing file only through another
		// createTables call.
		return new SQLiteOpenHelper(context, NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db, tables());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Creates each table (name to columns and their types) that is not there yet; a table without a
	 * column of its own declared PRIMARY KEY gets the row id _id.
	 */
	public static void createTables(SQLiteDatabase db, Map<String, Map<String, String>> tables) {
		for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
			// The test searches the whole column map's toString, so a type string such as "INTEGER
			// PRIMARY KEY" on any column leaves out the _id column.
			if (!t.getValue().toString().contains("PRIMARY KEY")) {
				sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			}
			String sep = "";
			for (Map.Entry<String, String> c : t.getValue().entrySet()) {
				sql.append(sep).append(c.getKey()).append(' ').append(c.getValue());
				sep = ", ";
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	/** Fills the list with the table's valid rows, in order. */
	public static <T> void loadRows(SQLiteDatabase db, String table, List<T> list, Class<? extends DbRecord> type) {
		// Ordering by _id returns the rows in insertion order, which replaceRows makes the list
		// order.
		Cursor c = db.query(table, null, null, null, null, null, "_id");
		try {
			// The list is emptied before reading; if a record cannot be built or read, the
			// exception is logged and the list keeps the rows read up to that point.
			list.clear();
			while (c.moveToNext()) {
				// The record type needs a public no-argument constructor; a reflection failure
				// ends the loop through the catch below.
				DbRecord r = type.newInstance();
				r.readFromCursor(c);
				// Rows that read back invalid are skipped without notice.
				if (r.isValid()) {
					@SuppressWarnings("unchecked")
					T t = (T) r;
					list.add(t);
				}
			}
		} catch (Exception e) {
			Logger.error("LocalDatabase", "", e);
		} finally {
			c.close();
		}
	}

	/** Replaces the table's rows with the list's valid records. */
	public static void replaceRows(SQLiteDatabase db, String table, List<?> list) {
		// The table is emptied first and then refilled, so afterwards it holds only the list's
		// records that pass isValid.
		db.delete(table, null, null);
		// Locking the list keeps code that synchronizes on the same list from changing it during
		// the loop.
		synchronized (list) {
			for (Object o : list) {
				DbRecord r = (DbRecord) o;
				if (!r.isValid()) continue;
				ContentValues v = r.toContentValues();
				db.insert(table, null, v);
			}
		}
	}
}
