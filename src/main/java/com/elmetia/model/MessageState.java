/*
 * Only configures its parent, giving the empty string as the list key and PushMessage as the
 * element type; all parsing and paging are the parent's.
 */
package com.elmetia.model;

import com.elmetia.pagination.GameInformPagination;

/**
 * The answer of the state-messages poll: the player's new messages (under the key "") and the newest
 * message id, which the poller and the inbox read as the GameInformPagination it is.
 */
public class MessageState extends GameInformPagination {
	public MessageState() {
		super("", PushMessage.class);
	}
}
