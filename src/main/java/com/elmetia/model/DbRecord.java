/*
 * A row writes itself to ContentValues, reads itself back from a Cursor, and reports through
 * isValid whether it can be used.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;

/** A row of the SDK's local database. */
public interface DbRecord {
	String getId();

	ContentValues toContentValues();

	void readFromCursor(Cursor cursor);

	boolean isValid();
}
