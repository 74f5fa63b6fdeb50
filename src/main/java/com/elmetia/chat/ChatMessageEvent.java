/*
 * Gives a read-only view of a chat participant: id, name, avatar url and display name.
 */
package com.elmetia.chat;

/** One side of a chat (a user, as UserInfo2 implements it): who sent or receives a message. */
public interface ChatMessageEvent {
	String getId();

	String getName();

	String getAvatarUrl();

	String getDisplayName();
}
