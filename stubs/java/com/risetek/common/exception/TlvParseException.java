/*
 * Stand-in for the card helper library com.risetek.common (outside code, not to be had here):
 * BER-TLV data that can't be read. Unrelated to CardException and IOException, which the reader
 * catches apart from it.
 */
package com.risetek.common.exception;

public class TlvParseException extends Exception {

	public TlvParseException(String message) {
		super(message);
	}
}
