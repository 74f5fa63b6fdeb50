/*
 * Queried only by ChatSocket's connecting send; false makes it throw.
 */
package com.elmetia.chat.socket;

/** Tells the chat socket whether the network can be used before it connects. */
public interface ChatNetworkChecker {
	boolean isAvailable();
}
