/*
 * Checked error the connecting send throws before anything is queued.
 */
package com.elmetia.chat.socket;

/** A message could not go out on the chat socket (no network, or no address to connect to). */
public class ChatSocketException extends Exception {
	public ChatSocketException(String message) {
		super(message);
	}
}
