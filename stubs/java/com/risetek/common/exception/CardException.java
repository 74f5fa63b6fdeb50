/*
 * Stand-in for the card helper library com.risetek.common (outside code, not to be had here):
 * the checked error of a card conversation, written from the NFC EMV reader's calls.
 */
package com.risetek.common.exception;

public class CardException extends Exception {

	public CardException(String message) {
		super(message);
	}
}
