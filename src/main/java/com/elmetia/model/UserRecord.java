/*
 * Persistable copy of a UserInfo2, written as a row with id, nickname, gender, headurl and
 * influence_points columns and read back by readFromCursor; isValid only requires a non-empty user
 * id.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elmetia.config.IdentifiableItem;

public class UserRecord extends UserInfo2 implements IdentifiableItem, DbRecord{
	public UserRecord(){
		
	}
	public UserRecord(UserInfo2 userInfo){
		this.userId = userInfo.userId;
		this.nickname = userInfo.nickname;
		this.gender = userInfo.gender;
		this.headUrl = userInfo.headUrl;
		// Copies the reference, so both objects share one influence object.
		this.influence = userInfo.influence;
		
	}
	@Override
	public String getId() {
		return this.userId;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", this.userId);
		values.put("nickname", this.nickname);
		values.put("gender", this.gender);
		values.put("headurl", this.headUrl);
		// Needs influence to be non-null.
		values.put("influence_points", this.influence.points);
		return values;
	}

	@Override
	public void readFromCursor(final Cursor c) {
		
		int idColumnIndex = c.getColumnIndex("id");
		this.userId = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("nickname");
		this.nickname = c.getString(idColumnIndex);

		idColumnIndex = c.getColumnIndex("gender");
		// Read back as a string and parsed with Integer.parseInt; a non-numeric value throws
		// NumberFormatException.
		this.gender = Integer.parseInt(c.getString(idColumnIndex));

		idColumnIndex = c.getColumnIndex("headurl");
		this.headUrl = c.getString(idColumnIndex);
		
		idColumnIndex = c.getColumnIndex("influence_points");
		// Writes into the existing influence object rather than creating one.
		this.influence.points =c.getInt(idColumnIndex);
	}

	@Override
	public boolean isValid() {
		if (TextUtils.isEmpty(this.userId) ) {
			return false;
		}
		return true;
	}
}
