/*
 * Callbacks the chat socket posts to: one per received line, one per disconnect.
 */
package com.elmetia.chat.socket;

/** What the chat socket hears, on the main thread: each message the server sends, and the end of the connection. */
public interface ChatMessageListener {
	void onMessage(String message);

	void onClosed();
}
