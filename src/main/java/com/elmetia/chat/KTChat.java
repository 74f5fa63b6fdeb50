/*
 * Runs the chat for the logged-in user through static state. getDatabase ties the database to the
 * current login and resets the connection and pending sends when the user changes. start fetches
 * the connect info, reconnect logs in on the socket, and handle dispatches the socket's answers by
 * cmd (login, heartbeat, send, msg). An outgoing message waits in sending, keyed by its localId,
 * until the matching send answer sets its final status; every pending message is sent again after
 * each successful login. Results reach the pages through postEvent.
 */
package com.elmetia.chat;

import android.content.ContentValues;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.chat.db.ChatDatabase;
import com.elmetia.chat.model.PollResponse;
import com.elmetia.chat.model.UserListRecord;
import com.elmetia.chat.session.ChatConnection;
import com.elmetia.chat.socket.ChatMessageListener;
import com.elmetia.chat.socket.ChatSocket;
import com.elmetia.chat.socket.ChatSocketException;
import com.elmetia.context.RegionConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat engine: connects the logged-in user to the chat service (ChatConnection: its connect
 * info over HTTP, then the socket), keeps the user's messages in the ChatDatabase and the
 * conversations in ChatManager, sends and receives messages, and tells the chat pages through
 * notifications: 1006/1007 block done/failed, 1008/1009 unblock done/failed, 1010/1011 block list
 * loaded/failed, 1012 a message arrived (1034 from a stranger), 1014/1015 a send succeeded/failed
 * (firstInt and secondInt: the error code), 1020/1021 a page of history/none left, 1032 the
 * stranger messages, 1035 the conversations changed.
 */
public class KTChat {
	static final String TAG = "KTChat";
	/**
	 * The most messages one fetchMessages page returns.
	 */
	static final int PAGE_SIZE = 20;

	/** Chats whose page has been open, by user id. */
	public static Map<String, Boolean> chatOpenFlags = new HashMap<String, Boolean>();
	/** The stranger list's open state, by user id. */
	public static Map<String, Boolean> openStates = new HashMap<String, Boolean>();

	/**
	 * Belongs to databaseUser; getDatabase replaces it when another user logs in.
	 */
	static ChatDatabase database;
	static String databaseUser;
	static boolean disabled;
	/**
	 * Set while a connect request is out so that start cannot send a second one; cleared by its
	 * answer and by stop.
	 */
	static boolean starting;
	/**
	 * Replaced by the heartbeat value from each login answer.
	 */
	static int heartbeatSeconds = 30;
	static ChatInfo currentChat;
	static String reportedMessageId;
	/** Messages sent and not yet answered, by local id. */
	static final Map<Integer, ChatInfo> sending = new LinkedHashMap<Integer, ChatInfo>();

	static final ChatMessageListener socketListener = new ChatMessageListener() {
		@Override
		public void onMessage(String message) {
			handle(message);
		}

		@Override
		public void onClosed() {
			// A closed socket marks the session logged out; nothing reconnects until a poll, a
			// heartbeat timeout or a start.
			ChatConnection.loggedIn = false;
		}
	};

	public static String buildChatUrl(String path) {
		return RegionConfig.buildApiUrl(path);
	}

	/** The logged-in user's chat database (opened for that user), or null when logged out. */
	public static ChatDatabase getDatabase() {
		if (!LoginManager.isLoggedIn()) {
			return null;
		}
		String user = LoginManager.getLoginUser().userId;
		// A first call, or a different user: the old database is closed and the socket and pending
		// sends are dropped, so no message crosses between accounts.
		if (database == null || !user.equals(databaseUser)) {
			if (database != null) {
				database.close();
			}
			ChatConnection.disconnect();
			sending.clear();
			database = new ChatDatabase(SdkCore.getCurrentContext(), user);
			// database and databaseUser are set before ChatManager.load, which calls getDatabase
			// again and must find this database rather than open another.
			databaseUser = user;
			database.markInterruptedAsFailed();
			database.trimOldMessages();
			ChatManager.load();
		}
		return database;
	}

	/** Closes the chat: the socket and the database (the next call opens them again). */
	public static void stop() {
		ChatConnection.disconnect();
		if (database != null) {
			database.close();
		}
		database = null;
		databaseUser = null;
		sending.clear();
		starting = false;
	}

	/** Asks the chat service where its socket is and whether chat is on, then connects. */
	public static void start() {
		// Logged out, or a connect request already out: nothing is sent.
		if (!LoginManager.isLoggedIn() || starting) {
			return;
		}
		// Opens the user's database first, so answers can be stored when they come.
		getDatabase();
		starting = true;
		ChatConnection.connect(new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object error) {
				// Cleared before anything else, so a failed answer allows the next start.
				starting = false;
				if (!success || !(result instanceof JSONObject)) {
					Logger.debug(TAG, "chat connect failed: " + error);
					return;
				}
				JSONObject answer = (JSONObject) result;
				PollResponse poll = new PollResponse();
				poll.fromJSON(answer, null);
				disabled = !poll.enabled;
				ChatManager.chatEnabled = poll.enabled;
				JSONObject data = answer.optJSONObject(ChatKeys.data);
				// Missing data leaves the address null, and reconnect then calls start again.
				ChatSocket.address = data == null ? null : data.optString("address", null);
				// With chat off, no socket is opened and the block list is not loaded.
				if (poll.enabled) {
					reconnect();
					loadBlockList(false);
				}
			}
		});
	}

	/** Opens the socket and logs the user in on it. */
	public static void reconnect() {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		// No address yet: start asks for one, and its answer calls reconnect again.
		if (ChatSocket.address == null) {
			start();
			return;
		}
		UserInfo2 user = LoginManager.getLoginUser();
		try {
			JSONObject login = new JSONObject();
			login.put("cmd", "login");
			login.put(ChatKeys.uid, user.userId);
			// The token goes under the literal key "uid" and the user id under ChatKeys.uid
			// ("user_id").
			login.put("uid", user.token);
			login.put("version", 2);
			ChatConnection.sendMessage(login.toString(), socketListener);
		} catch (ChatSocketException e) {
			Logger.debug(TAG, "chat socket: " + e.getMessage());
		} catch (Exception e) {
			Logger.error(TAG, "chat login", e);
		}
	}

	/** Connects when not connected, and reloads the conversations. */
	public static void sync() {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		// The conversations are reloaded from the database whether or not the connection comes up.
		if (!ChatConnection.isConnected()) {
			start();
		}
		ChatManager.refresh();
	}

	public static boolean isDisabled() {
		return disabled;
	}

	/** No heartbeat came back in time: the connection is made again. */
	public static void handleHeartbeatTimeout(boolean unused) {
		// The old connection is dropped before logging in again, even when no one is logged in any
		// more.
		ChatConnection.disconnect();
		if (LoginManager.isLoggedIn()) {
			reconnect();
		}
	}

	static void handle(String message) {
		JSONObject o;
		try {
			o = new JSONObject(message);
		} catch (Exception e) {
			// A message that is not JSON is ignored.
			return;
		}
		String cmd = o.optString("cmd");
		int code = o.optInt(ChatKeys.resultCode);
		if ("login".equals(cmd)) {
			if (code == 0) {
				ChatConnection.loggedIn = true;
				// The server's heartbeat sets the interval; e.g. 30 gives a countdown of 60 and a
				// heartbeat every 30000 ms.
				heartbeatSeconds = o.optInt("heartbeat", heartbeatSeconds);
				ChatConnection.startCountdown(heartbeatSeconds * 2, false);
				ChatConnection.sendHeartbeat(heartbeatSeconds * 1000L);
				// Resends everything still pending, iterating a copy while send puts the same
				// messages back into sending.
				for (ChatInfo m : new ArrayList<ChatInfo>(sending.values())) {
					send(m);
				}
			} else {
				Logger.debug(TAG, "chat login refused: " + code);
				// A refused login drops the connection; the pending messages stay in sending.
				ChatConnection.disconnect();
			}
		} else if ("heartbeat".equals(cmd)) {
			ChatConnection.startCountdown(0, true);
			ChatConnection.sendHeartbeat(heartbeatSeconds * 1000L);
		} else if ("send".equals(cmd)) {
			// lid is the localId the message was sent with; an unknown lid, such as one for a
			// message already answered, is ignored.
			ChatInfo m = sending.remove(o.optInt("lid"));
			if (m != null) {
				if (code == 0) {
					m.msgId = o.optString("id", null);
					// The message keeps its local time when the answer carries none.
					m.time = o.optLong("time", m.time);
					m.status = 2;
				} else {
					m.status = 5;
				}
				saveState(m);
				// The code goes out as both ints: 0 with 1014, the server's code with 1015.
				postEvent(code == 0 ? 1014 : 1015, code, code, m);
			}
		} else if ("msg".equals(cmd)) {
			receive(ChatInfo.fromJson(o));
		}
	}

	/** A message from another user: kept (unread unless its chat is the open one) and announced. */
	static void receive(ChatInfo m) {
		ChatDatabase db = getDatabase();
		// A message already stored is dropped, so a duplicate delivery posts no second event.
		if (db == null || db.hasMessage(m)) {
			return;
		}
		String peer = String.valueOf(m.senderId);
		// A message whose sender's chat page is open arrives as read (2); otherwise it is unread
		// (1).
		m.status = peer.equals(ChatManager.activeChat) ? 2 : 1;
		db.insertMessage(m);
		m.localId = m.dbId;
		postEvent(m.isStranger ? 1034 : 1012, 0, 0, m);
	}

	static void saveState(ChatInfo m) {
		ChatDatabase db = getDatabase();
		// Only a stored message (dbId above 0) is updated; others are ignored.
		if (db != null && m.dbId > 0) {
			ContentValues cv = new ContentValues();
			cv.put("msg_id", m.msgId);
			cv.put("status", m.status);
			cv.put("date", m.time);
			cv.put("extra_data", m.type == 1 ? null : m.contentString());
			db.updateMessages(new ChatDatabase.QueryBuilder("db_id", m.dbId), cv);
			// The conversation is recomputed under targetId, the peer of the user's own messages.
			ChatManager.recompute(db.getWritableDatabase(), String.valueOf(m.targetId), m.isStranger);
		}
	}

	/** Keeps a message the user sends (a resent one again as sending). */
	public static void storeMessage(String peerId, ChatInfo m) {
		ChatDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		// A message that already has a row (a resend) is updated instead of inserted again.
		if (m.dbId > 0) {
			saveState(m);
		} else {
			db.insertMessage(m);
			m.localId = m.dbId;
		}
		m.persisted = true;
	}

	/** Sends a kept message; an image is uploaded first. */
	public static void refreshMessage(final ChatInfo m) {
		// An image with no url yet is uploaded before sending; one already uploaded is sent as it
		// is.
		if (m.type == 2 && m.content instanceof ImageContent && ((ImageContent) m.content).url == null) {
			final ImageContent image = (ImageContent) m.content;
			ChatConnection.uploadImage(m, new RequestListenerAdapter() {
				@Override
				public void onResult(Request request, boolean success, Object result, Object error) {
					JSONObject data = success && result instanceof JSONObject ? ((JSONObject) result).optJSONObject(ChatKeys.data) : null;
					if (data == null) {
						// A failed upload marks the message failed (5) and posts 1015 with both
						// ints 0, since no server code exists.
						m.status = 5;
						saveState(m);
						postEvent(1015, 0, 0, m);
						return;
					}
					image.url = data.optString("url", null);
					image.width = data.optInt("width", image.width);
					image.height = data.optInt("height", image.height);
					m.imageUrl = image.url;
					// Sent only after the url is stored, so contentString carries the uploaded
					// url.
					send(m);
				}
			});
		} else {
			send(m);
		}
	}

	static void send(ChatInfo m) {
		// Registered before the payload goes out, so the answer finds it; if sending fails it
		// stays here and goes out again after the next login.
		sending.put(m.localId, m);
		try {
			JSONObject payload = new JSONObject();
			payload.put("cmd", "send");
			// The local id is echoed back as lid in the send answer, which is how handle finds the
			// message.
			payload.put("lid", m.localId);
			payload.put("to", String.valueOf(m.targetId));
			payload.put("type", m.type);
			payload.put("content", m.contentString());
			ChatConnection.sendPayload(payload.toString());
		} catch (Exception e) {
			Logger.error(TAG, "send", e);
		}
	}

	/** The page of messages with the user before the anchor (the newest page without one), oldest first: 1020, or 1021 when none is left. */
	public static void fetchMessages(String peerId, ChatInfo anchor) {
		ChatDatabase db = getDatabase();
		List<ChatInfo> found = null;
		if (db != null) {
			// Messages in either direction with this peer, excluding deleted ones.
			ChatDatabase.QueryBuilder q = new ChatDatabase.QueryBuilder().whereAnyOfColumns(peerId, "sender_id", "receiver_id")
					.whereEquals("is_deleted", 0);
			if (anchor != null && anchor.dbId > 0) {
				// Only with an anchor that has a row; otherwise the query starts from the newest
				// message.
				q.whereBetween("db_id", 0, anchor.dbId, false);
			}
			found = db.queryMessageList(q.orderBy("db_id", true));
		}
		if (found == null || found.isEmpty()) {
			postEvent(1021, 0, 0, null);
			return;
		}
		// The first PAGE_SIZE rows of the newest-first result are copied out of the subList view,
		// then reversed to oldest first; e.g. 45 matches give the newest 20.
		ArrayList<ChatInfo> page = new ArrayList<ChatInfo>(found.subList(0, Math.min(PAGE_SIZE, found.size())));
		Collections.reverse(page);
		postEvent(1020, 0, 0, page);
	}

	/** Drops a message from what is being sent (its row goes through the database). */
	public static void removeMessage(ChatInfo m) {
		// Only stops tracking the send; the row is left as it is.
		sending.remove(m.localId);
	}

	public static void deleteMessage(ChatInfo m, boolean complete) {
		ChatDatabase db = getDatabase();
		if (db != null) {
			db.deleteMessage(m, complete);
		}
	}

	public static void deleteConversation(Conversation c) {
		ChatDatabase db = getDatabase();
		if (db != null) {
			db.markDeletedByUser(c.userId);
			// Always recomputes the normal conversation table, never the stranger one.
			ChatManager.recompute(db.getWritableDatabase(), c.userId, false);
		}
	}

	/** The user's messages from this user are read. */
	public static void markRead(String userId) {
		ChatDatabase db = getDatabase();
		if (db == null || userId == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("status", 2);
		// Only the sender's unread (status 1) messages change, so the user's own messages keep
		// their send status.
		db.updateMessages(new ChatDatabase.QueryBuilder("sender_id", userId).whereEquals("status", 1), cv);
		ChatManager.recompute(db.getWritableDatabase(), userId, false);
	}

	/** The chat page is left: what it showed has been read, and no chat is open. */
	public static void onChatClosed() {
		// A null active chat makes markRead return at once.
		markRead(ChatManager.activeChat);
		ChatManager.setActiveChat(null);
	}

	public static void setCurrentChat(ChatInfo m) {
		currentChat = m;
	}

	public static boolean isSelfMessage(ChatInfo m) {
		// Compares the sender id as a string with the logged-in user's id; always false while
		// logged out.
		return LoginManager.isLoggedIn() && String.valueOf(m.senderId).equals(LoginManager.getLoginUser().userId);
	}

	public static void blockUser(final UserInfo2 user) {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		// The answer is stored as the new block list and announced with 1006, or 1007 on failure.
		ChatConnection.addToBlockList(user, LoginManager.getLoginUser().userId, blockListener(1006, 1007));
	}

	public static void unblockUser(UserInfo2 user) {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		ChatConnection.removeFromBlockList(user.getId(), LoginManager.getLoginUser().userId, blockListener(1008, 1009));
	}

	/** Loads the block list: 1010 when loaded (ChatManager.blockListRecord), 1011 when it failed. */
	public static void loadBlockList(boolean refresh) {
		if (!LoginManager.isLoggedIn()) {
			// Logged out: the failure event is posted at once and no request is sent.
			postEvent(1011, 0, 0, null);
			return;
		}
		ChatConnection.fetchBlockList(LoginManager.getLoginUser().userId, blockListener(1010, 1011));
	}

	/**
	 * All three block calls share this listener: a successful answer is read as the whole block
	 * list and passed to setBlockList, which skips one older than the list it keeps.
	 */
	static RequestListenerAdapter blockListener(final int done, final int failed) {
		return new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object error) {
				if (success && result instanceof JSONObject) {
					UserListRecord record = new UserListRecord();
					record.fromJSON((JSONObject) result, null);
					ChatManager.setBlockList(record);
					postEvent(done, 0, 0, record);
				} else {
					postEvent(failed, 0, 0, error);
				}
			}
		};
	}

	public static void postEvent(int id, int firstInt, int secondInt, Object data) {
		// Events carry two ints and one object; all chat notifications go through here.
		Notification n = new Notification(id);
		n.firstInt = firstInt;
		n.secondInt = secondInt;
		n.firstObject = data;
		NotificationCenter.postNotification(n);
	}

	/** Reports a message (its id and the reason) to the chat service. */
	public static int reportChatMessage(String messageId, int roleType, String reportId, Object reasonId,
			RequestListenerAdapter listener) {
		// Remembered for onReportSucceeded; a second report before the first succeeds replaces it.
		reportedMessageId = messageId;
		JSONObject details = new JSONObject();
		try {
			details.put("message_id", messageId).put("role_type", roleType).put("reason_id", reasonId);
		} catch (Exception e) {
		}
		// The details go out as a JSON string, with an empty string in the third argument.
		return ChatConnection.reportUser(reportId, details.toString(), "", listener);
	}

	/** The report went through: the message is kept as reported. */
	public static void onReportSucceeded(int roleType) {
		ChatDatabase db = getDatabase();
		if (db != null && reportedMessageId != null) {
			ContentValues cv = new ContentValues();
			cv.put("isreport", 1);
			// Every row with that msg_id is marked reported; the id stays remembered after this.
			db.updateMessages(new ChatDatabase.QueryBuilder("msg_id", reportedMessageId), cv);
		}
	}
}
