/*
 * Holds one saved search keyword, written to and read from a database row through a single
 * "keyword" column; the keyword is also its id, so equal keywords count as the same record.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elmetia.config.IdentifiableItem;

/** A keyword searched before, kept in the recent searches. */
public class SearchRecord implements IdentifiableItem, DbRecord {
	public String keyword;

	@Override
	public String getId() {
		return keyword;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("keyword", keyword);
		return values;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		// getColumnIndex gives -1 when the cursor lacks the column, so the query must select
		// "keyword".
		keyword = cursor.getString(cursor.getColumnIndex("keyword"));
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(keyword);
	}
}
