/*
 * Holds the wire names the chat code puts into and reads from JSON and request params.
 */
package com.elmetia.chat;

/**
 * The JSON keys and request params of the chat service (its HTTP answers, its socket messages and
 * the params the chat requests carry).
 */
public class ChatKeys {
	public static final String resultCode = "code";
	public static final String roomId = "room_id";
	public static final String data = "data";
	public static final String unreadCount = "unread_count";
	public static final String enabled = "enabled";
	public static final String pollInterval = "poll_interval";
	/**
	 * The constant is named uid, but its key is "user_id". KTChat's socket login also sends a
	 * separate literal "uid" key, which carries the token.
	 */
	public static final String uid = "user_id";
	public static final String appUserId = "app_user_id";
	public static final String reportedUid = "reported_uid";
	public static final String details = "details";
	public static final String screenshot = "screenshot";
}
