/*
 * Stand-in for the card helper library com.risetek.common (outside code, not to be had here):
 * the card answered a status word other than 9000.
 */
package com.risetek.common.exception;

public class CardStatusException extends CardException {

	public CardStatusException(String message) {
		super(message);
	}
}
