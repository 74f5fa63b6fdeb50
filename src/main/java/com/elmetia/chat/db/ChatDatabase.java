/*
 * Stores one user's chat messages in a per-user SQLite file that also holds conversation,
 * stranger-conversation, stranger-meta and blacklist tables. Most methods open the helper's
 * database and run a single insert, query, update or delete on kt_messages. They map rows to and
 * from ChatInfo through toContentValues and readFromCursor. Insertion and deletion also notify
 * ChatManager, and deletion first removes the message through KTChat. The nested QueryBuilder
 * accumulates a selection string and a matching argument list that queryMessageList,
 * queryFirstMessage and updateMessages pass straight to the database.
 */
package com.elmetia.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.chat.ChatInfo;
import com.elmetia.chat.ChatManager;
import com.elmetia.chat.KTChat;
import com.elmetia.common.LocalDatabase;
import com.elmetia.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatDatabase extends SQLiteOpenHelper {

	/**
	 * The user id is part of the file name, so each user gets a separate database; for example
	 * userId "42" opens "ktplaychat_42.db" at schema version 1.
	 */
	public ChatDatabase(Context context,String userId) {
		super(context, "ktplaychat_"+userId+".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Maps each table name to its column-name-to-SQL-type map, which
		// LocalDatabase.createTables turns into tables; db_id is the only column declared as a
		// key.
		Map<String,Map<String,String>> tables = new HashMap<String,Map<String,String>>();
		//-------- message table --------//
		Map<String,String> messageFields = new HashMap<String,String>();
		messageFields.put("db_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		messageFields.put("msg_id", "TEXT");
		messageFields.put("type", "INTEGER");
		messageFields.put("date", "BIGINT");
		messageFields.put("text", "TEXT");
		messageFields.put("target_type", "INTEGER");
		messageFields.put("receiver_type", "INTEGER");
		messageFields.put("receiver_id", "BIGINT");
		messageFields.put("sender_type", "INTEGER");
		messageFields.put("sender_id", "BIGINT");
		messageFields.put("status", "INTEGER");
		messageFields.put("extra_data", "TEXT");
		messageFields.put("extra_path", "TEXT");
		messageFields.put("isreport", "INTEGER");
		messageFields.put("is_stranger", "INTEGER");
		messageFields.put("is_deleted", "INTEGER");
		messageFields.put("pageId", "BIGINT");
		messageFields.put("nextPageId", "BIGINT");
		//-------- stranger conversation --------/
		Map<String,String> strangerConversationFields = new HashMap<String,String>();
		// These columns are identical to the kt_conversations columns below.
		strangerConversationFields.put("last_db_id", "INTEGER");
		strangerConversationFields.put("target_id", "TEXT");
		strangerConversationFields.put("offline_total", "INTEGER");
		strangerConversationFields.put("last_message_content", "TEXT");
		strangerConversationFields.put("last_message_time", "DATE");
		strangerConversationFields.put("last_message_type", "INTEGER");
		strangerConversationFields.put("last_message_status", "INTEGER");
		strangerConversationFields.put("last_message_id", "TEXT");
		//-------- conversation table --------//
		Map<String,String> conversationFields = new HashMap<String, String>();
		conversationFields.put("last_db_id", "INTEGER");
		conversationFields.put("target_id", "TEXT");
		conversationFields.put("offline_total", "INTEGER");
		conversationFields.put("last_message_content", "TEXT");
		conversationFields.put("last_message_time", "DATE");
		conversationFields.put("last_message_type", "INTEGER");
		conversationFields.put("last_message_status", "INTEGER");
		conversationFields.put("last_message_id", "TEXT");
		Map<String,String> strangerMetaFields = new HashMap<String,String>();
		strangerMetaFields.put("temp_msg_id", "TEXT");
		strangerMetaFields.put("message_userid", "TEXT");
		strangerMetaFields.put("message_download", "INTEGER");

		Map<String,String> blackList = new HashMap<String,String>();
		blackList.put("user_ids", "TEXT");
		blackList.put("last_update_time", "DATE");

		tables.put("kt_messages", messageFields);
		tables.put("kt_stranger_conversation", strangerConversationFields);
		tables.put("kt_conversations", conversationFields);
		tables.put("kt_stranger_message_meta", strangerMetaFields);
		tables.put("kt_blacklist", blackList);

		LocalDatabase.createTables(db, tables);
	}
	
	

	/**
	 * Left empty; with the version fixed at 1 in the constructor, an existing file is opened with
	 * no schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void insertMessage(ChatInfo msg) {
		SQLiteDatabase db = getWritableDatabase();
		// The full row comes from toContentValues(null, null); insert returns the new row id, or
		// -1 on failure, and that value is narrowed to int and stored in msg.dbId before
		// ChatManager is told.
		long newdbId = db.insert("kt_messages", null, msg.toContentValues(null, null));
		msg.dbId = (int)newdbId;
		ChatManager.onMessageInserted(msg);
	}
	
	/**
	 * A null status matches every status for the sender; rows flagged is_deleted are left out in
	 * both branches.
	 */
	public List<ChatInfo> queryMessages(String status, String senderId) {
		List<ChatInfo> messages = new ArrayList<ChatInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		if (status != null) {
			cursor = db.query("kt_messages", null, "status = ? and sender_id = ? and is_deleted = 0", new String[]{status, senderId}, null, null, null, null);
		} else {
			cursor = db.query("kt_messages", null, "sender_id = ? and is_deleted = 0", new String[]{senderId}, null, null, null, null);
		}
		while (cursor.moveToNext()) {
			ChatInfo msg = new ChatInfo();
			msg.readFromCursor(cursor);
			messages.add(msg);
		}
		cursor.close();
		return messages;
	}
	
	public void updateMessage(ChatInfo msg, List<String> keys, List<String> values) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = msg.toContentValues(keys, values);
		// Matches by db_id when the message has one, otherwise by msg_id; with neither, nothing is
		// updated.
		if (msg.dbId != 0) {
			db.update("kt_messages", cv, "db_id=?", new String[]{String.valueOf(msg.dbId)});
		} else if (msg.msgId != null) {
			db.update("kt_messages", cv, "msg_id=?", new String[]{msg.msgId});
		}
	}
	
	/**
	 * Soft-deletes every message where the user is sender or receiver and sets nextPageId to -1;
	 * rows already flagged are updated again.
	 */
	public void markDeletedByUser(String userId)  {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_deleted", 1);
		cv.put("nextPageId", -1);
		String where = " (sender_id = ? OR receiver_id = ?)";
		db.update("kt_messages", cv, where, new String[]{userId, userId});
	}
	
	
	public void deleteMessage(ChatInfo msg,boolean isCompleteDel) {
		SQLiteDatabase db = getWritableDatabase();
		// The message is removed through KTChat before the row changes, and ChatManager then
		// receives the same open database handle.
		KTChat.removeMessage(msg);
		if(isCompleteDel) {
			db.delete("kt_messages", "db_id = ? ", new String[]{String.valueOf(msg.dbId)});
		} else {
			ContentValues cv = new ContentValues();
			cv.put("is_deleted", 1);
			db.update("kt_messages", cv, " db_id = ? ", new String[] {String.valueOf(msg.dbId)});
		}
		ChatManager.onMessageDeleted(msg,db);
	}
	
	public List<JSONObject> loadChatHistory(int dbId,String targetId) {
		SQLiteDatabase db = getWritableDatabase();
		List<JSONObject> result = new ArrayList<JSONObject>();
		Cursor cursor;
		String sender = null;
		if(LoginManager.getLoginUser()!=null) {
			sender = LoginManager.getLoginUser().userId;
		}
		if (sender == null) {
			return result;
		}
		// Returns up to 6 rows with db_id >= dbId (the anchor and the messages after it) plus up
		// to 5 rows before it, between the current user and targetId in either direction. For
		// example, dbId 100 with contiguous ids gives 95 to 105. UNION drops rows that appear in
		// both halves. When no user is logged in, there is no history.
		cursor = db.rawQuery("select * from (" +
				"select * from ( select * from kt_messages where ((receiver_id=? and sender_id=?)" +
				" or (sender_id=? and receiver_id=?)) and db_id>=? order by db_id asc limit 6 ) " +
				"order by db_id desc) as a union select * from (select * from ( select * from kt_messages where " +
				"((receiver_id=? and sender_id=?) or (sender_id=? and receiver_id=?)) and db_id<? order by db_id desc limit 5 ) order by db_id desc) as b", new String[]{sender,targetId,sender,targetId,String.valueOf(dbId)	,sender,targetId,sender,targetId,String.valueOf(dbId)});

		// Whether or not the cursor is null, it is closed after the loop.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				JSONObject item = new JSONObject();
				try {
					item.put("id", cursor.getString(cursor.getColumnIndex("msg_id")));
					// When the row's sender is the logged-in user, both ids come from the row;
					// otherwise receiver_id is the logged-in user's id parsed to Integer, or 0 if
					// no one is logged in.
					if(LoginManager.getLoginUser()!=null && (LoginManager.getLoginUser().userId).equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("sender_id"))))) {
						item.put("sender_id", cursor.getInt(cursor.getColumnIndex("sender_id")));
						item.put("receiver_id", cursor.getInt(cursor.getColumnIndex("receiver_id")));
					} else {
						item.put("sender_id", cursor.getInt(cursor.getColumnIndex("sender_id")));
						item.put("receiver_id", LoginManager.isLoggedIn()?Integer.valueOf(LoginManager.getLoginUser().userId):0);
					}

					// date and type are read as strings and parsed; a parse failure goes to the
					// catch, so only that row is left out of the result.
					item.put("time", Long.valueOf(cursor.getString(cursor.getColumnIndex("date"))));
					item.put("type", Integer.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					// Type 1 takes its content from text, types 2 and 10 from extra_data, and any
					// other type gets no content key.
					if(type == 1) {
						item.put("content", cursor.getString(cursor.getColumnIndex("text")));
					} else if(type == 2) {
						item.put("content", cursor.getString(cursor.getColumnIndex("extra_data")));
					} else if(type == 10) {
						item.put("content", cursor.getString(cursor.getColumnIndex("extra_data")));
					}
					result.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Sets the report flag on the single row with the given db_id.
	 */
	public void setReported(int dbId, int reported) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isreport", reported);
		db.update("kt_messages", cv, "db_id=?", new String[]{String.valueOf(dbId)});
	}

	public boolean hasMessage(ChatInfo message) {
		boolean result = false;
		// Without a msg_id no query runs and the result is false; otherwise it is true once any
		// row has that msg_id.
		if(message.msgId!=null) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("kt_messages", null, "msg_id =?", new String[]{message.msgId}, null, null, null, null);
			result = cursor.moveToNext();
			cursor.close();
		}
		return result;
	}

	/**
	 * Sets message_download on every meta row whose temp_msg_id matches.
	 */
	public void markStrangerMessageDownloaded(String tempMsgId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("message_download", 1);
		db.update("kt_stranger_message_meta", cv, " temp_msg_id = ?", new String[] {tempMsgId});
	}

	/**
	 * Returns null rather than an empty list when nothing matches; an empty builder gives an empty
	 * selection and null args, which selects every row.
	 */
	public List<ChatInfo> queryMessageList(QueryBuilder query) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor  c = db.query("kt_messages", null, query.getSelection(), query.getArgs(), null, null, query.orderBy, null);
		List<ChatInfo> result = null;
		while(c.moveToNext()) {
			if(result==null) {
				result = new ArrayList<ChatInfo>();
			}
			ChatInfo message = new ChatInfo();
			message.readFromCursor(c);
			result.add(message);
		}
		c.close();
		return result;
	}

	/**
	 * Only the first row in query.orderBy order is read; the result is null when no row matches.
	 */
	public ChatInfo queryFirstMessage(QueryBuilder query) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor  c = db.query("kt_messages", null, query.getSelection(), query.getArgs(), null, null, query.orderBy, null);
		ChatInfo result = null;
		while(c.moveToNext()) {
			result = new ChatInfo();
			result.readFromCursor(c);
			break;
		}
		c.close();
		return result;
	}

	/**
	 * Applies the values to every row the builder's conditions match.
	 */
	public void updateMessages(QueryBuilder query,ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.update("kt_messages", values, query.getSelection(), query.getArgs());
	}

	/**
	 * For each conversation target it keeps the newest 200 non-stranger messages by date, then
	 * caps stranger messages at 500 overall.
	 */
	public void trimOldMessages() {

		SQLiteDatabase db = getWritableDatabase();

		// Distinct query, so each target id is visited once even if it appears in several rows.
		Cursor idcursor = db.query(true,"kt_conversations",new String[]{"target_id"},null,null,null,null,null,null);

		while(idcursor.moveToNext()) {
			String targetID = idcursor.getString(idcursor.getColumnIndex("target_id"));
			Cursor cursor = db.query("kt_messages", null," is_stranger = 0 and (sender_id = ? OR receiver_id = ?)", new String[]{targetID,targetID}, null, null, null);
			// moveToNext only checks that the cursor is non-empty; getCount gives the total, so
			// 230 rows delete the 30 oldest by date.
			if(cursor.moveToNext()) {
				int size = cursor.getCount();
				if(size>200) {
					// The limit is bound as a string argument; messages the target sent and
					// received count together.
					db.delete("kt_messages","db_id in (select db_id from kt_messages where is_stranger = 0 AND (sender_id = ? OR receiver_id = ?) order by date limit ?)",new String[]{targetID,targetID,String.valueOf(size-200)});
				}
			}
			cursor.close();
		}
		idcursor.close();
		Cursor cursor = db.query("kt_messages", null," is_stranger = 1 ", null, null, null, null);
		if(cursor.moveToNext()) {
			int size = cursor.getCount();
			if(size>500) {
				db.delete("kt_messages", "db_id in (select db_id from kt_messages where is_stranger = 1 order by date limit ?)",new String[]{String.valueOf(size-500)});
			}
		}
		cursor.close();

	}

	public void markInterruptedAsFailed()
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("status",5);
		// One statement changes every row with status 3 to 5; rows with other statuses are
		// untouched.
		db.update("kt_messages", contentValues," status = ?",new String[]{String.valueOf(3)});
	}

	/**
	 * Each appended '?' is paired with exactly one entry added to args, in the same order, so the
	 * selection and getArgs stay aligned.
	 */
	public static class QueryBuilder {

		final StringBuffer selection = new StringBuffer();

		final List args = new ArrayList();

		/**
		 * Null means the query has no ORDER BY.
		 */
		String orderBy;

		public QueryBuilder() {

		}

		public QueryBuilder(String col,Object val) {
			// Starts with a single equality condition, so no join word is needed.
			appendCondition(col,val,"=","");
		}

		public String getSelection() {
			return selection.toString();
		}

		/**
		 * Returns null when there are no conditions; each value is turned into a string, so a Long
		 * 10 becomes "10".
		 */
		public String[] getArgs() {
			String[] mArgs = null;
			if(!args.isEmpty()) {
				mArgs = new String[args.size()];
				for(int i =0; i<mArgs.length; i++)  {
					mArgs[i] = args.get(i).toString();
				}
			}

			return mArgs;
		}

		private void appendCondition(String col,Object val,String op,String joinWord) {
			// A null column or value adds neither text nor argument, which keeps the placeholders
			// and args equal in number.
			if(val!=null&&col!=null) {
				if(selection.length()>0) {
					selection.append(joinWord);
				}
				selection.append(col).append(op).append('?');
				args.add(val);
			}
		}

		public QueryBuilder whereEquals(String col,Object val) {
			appendCondition(col, val, "=", " AND ");
			return this;
		}

		/**
		 * Adds OR with no parentheses, so after whereEquals("a", x) the selection "a=? OR b=?"
		 * groups by SQL precedence, where AND binds tighter than OR.
		 */
		public QueryBuilder orWhereEquals(String col,Object val) {
			appendCondition(col, val, "=", " OR ");
			return this;
		}

		/**
		 * For example ("date", 10, 20, true) adds "(date>=? AND date<=?)" with args 10 and 20;
		 * with false the bounds are exclusive.
		 */
		public QueryBuilder whereBetween(String col,long min,long max,boolean includeEquals) {
			if(selection.length()>0) {
				selection.append(" AND ");
			}
			selection.append('(').append(col).append('>').append(includeEquals?'=':"").append('?');
			selection.append(" AND ").append(col).append('<').append(includeEquals?'=':"").append('?').append(')');
			args.add(min);
			args.add(max);
			return this;
		}

		/**
		 * For example ("type", 1, 2) adds "(type=? OR type=?)"; the first value uses an empty
		 * join, and later ones join with OR because the selection is already non-empty.
		 */
		public QueryBuilder whereAnyOf(String col,Object... vals) {
			if(selection.length()>0) {
				selection.append(" AND ");
			}
			selection.append('(');
			if(vals.length>0) {
				appendCondition(col, vals[0], "=", "");
			}
			if(vals.length>1) {
				for(int i=1;i<vals.length;i++) {
					orWhereEquals(col, vals[i]);
				}
			}
			selection.append(')');
			return this;
		}

		/**
		 * Works like whereAnyOf but takes an explicit array.
		 */
		public QueryBuilder whereAnyOfArray(String col,Object[] vals) {
			if(selection.length()>0) {
				selection.append(" AND ");
			}
			selection.append('(');
			if(vals.length>0) {
				appendCondition(col, vals[0], "=", "");
			}
			if(vals.length>1) {
				for(int i=1;i<vals.length;i++) {
					orWhereEquals(col, vals[i]);
				}
			}
			selection.append(')');
			return this;
		}

		/**
		 * Replaces any earlier ordering, so only the last column set is used.
		 */
		public QueryBuilder orderBy(String col,boolean desc) {
			this.orderBy = col;
			if(desc) {
				this.orderBy+=" DESC";
			}
			return this;
		}

		/**
		 * Tests one value against several columns; for example (5, "sender_id", "receiver_id")
		 * adds "(sender_id=? OR receiver_id=?)" with 5 bound twice.
		 */
		public QueryBuilder whereAnyOfColumns(Object val,String... cols) {
			if(selection.length()>0) {
				selection.append(" AND ");
			}
			selection.append('(');
			if(cols.length>0) {
				appendCondition(cols[0], val, "=", "");
			}
			if(cols.length>1) {
				for(int i=1;i<cols.length;i++) {
					orWhereEquals(cols[i], val);
				}
			}
			selection.append(')');
			return this;
		}
	}
}
