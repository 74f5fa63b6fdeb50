/*
 * Holds one row of the conversation list. ChatManager.read fills it from a conversation table and
 * keeps reusing the same instance for a user across reloads.
 */
package com.elmetia.chat;

import com.elmetia.config.IdentifiableItem;

/**
 * A conversation with one user (id and userId: that user's id) as the chat list shows it: its last
 * message (type, text or content, time, send status) and how many messages are unread.
 */
public class Conversation implements IdentifiableItem {
	public String id;
	public String userId;
	public int unreadCount;
	public int type;
	public int status;
	public String lastMessage;
	public long lastTime;
	public Object content;

	@Override
	public String getId() {
		// Returns userId rather than id; ChatManager.read sets both to the same value.
		return userId;
	}
}
