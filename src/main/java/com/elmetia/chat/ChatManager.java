/*
 * Holds the chat state the pages read, in static fields. load rebuilds the conversation lists and
 * the block list from the chat database. recompute rewrites one user's conversation row from
 * kt_messages after a message is inserted, changed or deleted, then reloads the lists and posts
 * 1035. loadUserInfos fills userInfos over the network and answers through a Handler. All database
 * access goes through KTChat.getDatabase, which returns null while logged out.
 */
package com.elmetia.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.chat.db.ChatDatabase;
import com.elmetia.chat.model.UserListRecord;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.user.api.UserApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the chat pages show: the conversations (kept in the chat database's kt_conversations, one
 * row a user, and kt_stranger_conversation), the users they name, the block list, and which chat
 * is open.
 */
public class ChatManager {
	/** Users by id, as loaded for the chat's lists. */
	public static Map<String, UserInfo2> userInfos = new ConcurrentHashMap<String, UserInfo2>();
	/** The stranger messages' row in the conversation list (null when there are none). */
	public static Conversation strangerConversation;
	/** One conversation per stranger. */
	public static List<Conversation> strangers = new ArrayList<Conversation>();
	/**
	 * Filled by load from the one row of kt_blacklist, or by setBlockList from a network answer;
	 * null means none is known.
	 */
	public static UserListRecord blockListRecord;
	/**
	 * Replaced with a new list on every load, though the Conversation objects in it are reused.
	 */
	static List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * Set by KTChat.start from the connect answer.
	 */
	static boolean chatEnabled;
	/** The user whose chat page is open. */
	static String activeChat;

	public static List<Conversation> getConversations() {
		return conversations;
	}

	public static boolean isChatEnabled() {
		return chatEnabled;
	}

	public static void setActiveChat(String userId) {
		activeChat = userId;
	}

	public static boolean isBlocked(String userId) {
		return blockListRecord != null && blockListRecord.containsUid(userId);
	}

	public static boolean isCached(String userId) {
		return userInfos.containsKey(userId);
	}

	/** Keeps the block list unless the one kept is newer (an answer that was overtaken). */
	static void setBlockList(UserListRecord record) {
		// An answer with an equal or later lastUpdateTime replaces the kept list.
		if (blockListRecord != null && record.lastUpdateTime < blockListRecord.lastUpdateTime) {
			return;
		}
		blockListRecord = record;
		ChatDatabase db = KTChat.getDatabase();
		if (db != null) {
			SQLiteDatabase w = db.getWritableDatabase();
			// kt_blacklist holds only the latest record: its rows are deleted before the one
			// insert.
			w.delete("kt_blacklist", null, null);
			w.insert("kt_blacklist", null, record.toContentValues());
		}
	}

	/** Reads the conversations and the block list from the database. */
	static void load() {
		ChatDatabase db = KTChat.getDatabase();
		// Logged out: everything is cleared, so no previous user's chats stay visible.
		if (db == null) {
			conversations = new ArrayList<Conversation>();
			strangers = new ArrayList<Conversation>();
			strangerConversation = null;
			blockListRecord = null;
			return;
		}
		SQLiteDatabase r = db.getReadableDatabase();
		// Passing the previous list lets read reuse each user's Conversation object.
		conversations = read(r, "kt_conversations", conversations);
		strangers = read(r, "kt_stranger_conversation", strangers);
		Conversation sc = null;
		// The rows come newest first, so the combined stranger row takes its last message from the
		// newest stranger conversation and sums every unread count; e.g. 2 and 3 unread give 5.
		for (Conversation c : strangers) {
			if (sc == null) {
				sc = new Conversation();
				sc.id = sc.userId = "strangers";
				sc.type = c.type;
				sc.status = c.status;
				sc.lastMessage = c.lastMessage;
				sc.lastTime = c.lastTime;
				sc.content = c.content;
			}
			sc.unreadCount += c.unreadCount;
		}
		strangerConversation = sc;
		// Reset before the query, so an empty kt_blacklist leaves the block list null.
		blockListRecord = null;
		Cursor c = r.query("kt_blacklist", null, null, null, null, null, null);
		// Only the first row is read, since setBlockList keeps at most one.
		if (c.moveToNext()) {
			UserListRecord record = new UserListRecord();
			record.readFromCursor(c);
			blockListRecord = record;
		}
		c.close();
	}

	/** The table's conversations, newest first; a user's conversation stays the same object (the rows showing it see the change). */
	static List<Conversation> read(SQLiteDatabase r, String table, List<Conversation> before) {
		Map<String, Conversation> known = new java.util.HashMap<String, Conversation>();
		for (Conversation c : before) {
			known.put(c.userId, c);
		}
		List<Conversation> list = new ArrayList<Conversation>();
		Cursor c = r.query(table, null, null, null, null, null, "last_message_time DESC");
		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex("target_id"));
			// A known user keeps its object, and its fields are overwritten in place.
			Conversation conv = known.containsKey(id) ? known.get(id) : new Conversation();
			conv.id = conv.userId = id;
			conv.unreadCount = c.getInt(c.getColumnIndex("offline_total"));
			conv.type = c.getInt(c.getColumnIndex("last_message_type"));
			conv.status = c.getInt(c.getColumnIndex("last_message_status"));
			conv.lastTime = c.getLong(c.getColumnIndex("last_message_time"));
			// A throwaway ChatInfo reuses setContent's type branching, so lastMessage is set only
			// for text and content only for image and card types.
			ChatInfo last = new ChatInfo();
			last.type = conv.type;
			last.setContent(c.getString(c.getColumnIndex("last_message_content")));
			conv.lastMessage = last.text;
			conv.content = last.content;
			list.add(conv);
		}
		c.close();
		return list;
	}

	/** Reloads the conversations; the stranger messages go out as 1032, the change as 1035. */
	public static void refresh() {
		load();
		ChatDatabase db = KTChat.getDatabase();
		List<ChatInfo> stranger = db == null ? null
				: db.queryMessageList(new ChatDatabase.QueryBuilder("is_stranger", 1).whereEquals("is_deleted", 0).orderBy("date", true));
		if (stranger != null) {
			// Listeners get a copy, not the list the database returned.
			KTChat.postEvent(1032, 0, 0, new ArrayList<ChatInfo>(stranger));
		}
		KTChat.postEvent(1035, 0, 0, null);
	}

	public static void onMessageInserted(ChatInfo m) {
		ChatDatabase db = KTChat.getDatabase();
		if (db != null) {
			// The conversation belongs to the other party: the receiver for the user's own
			// messages, the sender otherwise.
			String peer = String.valueOf(KTChat.isSelfMessage(m) ? m.targetId : m.senderId);
			recompute(db.getWritableDatabase(), peer, m.isStranger);
		}
	}

	public static void onMessageDeleted(ChatInfo m, SQLiteDatabase db) {
		String peer = String.valueOf(KTChat.isSelfMessage(m) ? m.targetId : m.senderId);
		recompute(db, peer, m.isStranger);
	}

	/** Writes the user's conversation row from its newest message and unread count (none left: no row). */
	static void recompute(SQLiteDatabase db, String peer, boolean stranger) {
		String table = stranger ? "kt_stranger_conversation" : "kt_conversations";
		// The stranger flag as "1" or "0", then the peer twice for the sender-or-receiver match.
		String[] args = { stranger ? "1" : "0", peer, peer };
		// Descending db_id with limit 1 gives the newest remaining message.
		Cursor c = db.query("kt_messages", null, "is_deleted = 0 AND is_stranger = ? AND (sender_id = ? OR receiver_id = ?)", args,
				null, null, "db_id DESC", "1");
		ChatInfo last = null;
		if (c.moveToNext()) {
			last = new ChatInfo();
			last.readFromCursor(c);
		}
		c.close();
		if (last == null) {
			// With no message left, the conversation row is deleted, so an emptied chat leaves the
			// list.
			db.delete(table, "target_id = ?", new String[] { peer });
		} else {
			// Counts only the peer's messages with status 1, so the user's own messages never
			// count as unread.
			Cursor u = db.rawQuery("SELECT COUNT(*) FROM kt_messages WHERE is_deleted = 0 AND is_stranger = ? AND status = 1 AND sender_id = ?",
					new String[] { args[0], peer });
			int unread = u.moveToNext() ? u.getInt(0) : 0;
			u.close();
			ContentValues cv = new ContentValues();
			cv.put("target_id", peer);
			cv.put("last_db_id", last.dbId);
			cv.put("offline_total", unread);
			cv.put("last_message_content", last.contentString());
			cv.put("last_message_time", last.time);
			cv.put("last_message_type", last.type);
			cv.put("last_message_status", last.status);
			cv.put("last_message_id", last.msgId);
			// Update first, and insert when no row matched: one row per user in each table.
			if (db.update(table, cv, "target_id = ?", new String[] { peer }) == 0) {
				db.insert(table, null, cv);
			}
		}
		// Every recompute reloads all lists and posts 1035, even when just one row changed.
		load();
		KTChat.postEvent(1035, 0, 0, null);
	}

	/**
	 * Loads the users not loaded yet (all of them with refresh); the handler gets 50001 with the
	 * users in the order asked, or 50002 with the error. Returns the request's tag (0: none sent).
	 */
	public static int loadUserInfos(boolean refresh, final List<String> userIds, final Handler handler) {
		List<String> missing = new ArrayList<String>();
		for (String id : userIds) {
			// With refresh, every id is fetched again; otherwise only ids missing from userInfos.
			if (refresh || !userInfos.containsKey(id)) {
				missing.add(id);
			}
		}
		if (missing.isEmpty()) {
			// Everything is cached: no request is made, the handler gets 50001 at once, and 0
			// tells the caller nothing was sent.
			handler.obtainMessage(50001, usersOf(userIds)).sendToTarget();
			return 0;
		}
		return UserApi.getProfilesByIds(null, missing, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object error) {
				if (success && result instanceof Paginator) {
					for (JsonParsable p : ((Paginator) result).getItems()) {
						// The page's items are taken to be UserInfo2 and stored under their
						// userId.
						UserInfo2 u = (UserInfo2) p;
						userInfos.put(u.userId, u);
					}
					// Built from all asked ids, not just the fetched ones; an id the server did
					// not return is left out.
					handler.obtainMessage(50001, usersOf(userIds)).sendToTarget();
				} else {
					handler.obtainMessage(50002, error).sendToTarget();
				}
			}
		});
	}

	/**
	 * Keeps the asked order and skips ids with no cached user.
	 */
	static ArrayList<UserInfo2> usersOf(List<String> userIds) {
		ArrayList<UserInfo2> users = new ArrayList<UserInfo2>();
		for (String id : userIds) {
			UserInfo2 u = userInfos.get(id);
			if (u != null) {
				users.add(u);
			}
		}
		return users;
	}
}
