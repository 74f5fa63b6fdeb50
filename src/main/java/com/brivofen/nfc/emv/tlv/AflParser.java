/*
 * Turns a raw AFL value into a list of AflEntry objects, four bytes at a time, keeping the SFI and
 * the record range and skipping the fourth byte.
 */
package com.brivofen.nfc.emv.tlv;

import com.risetek.common.exception.TlvParseException;

import java.util.ArrayList;

/**
 * Reads an Application File Locator (EMV Book 3, 10.2): entries of four bytes, the SFI in the top
 * five bits of the first, then the first and last record numbers and the number of records used
 * for offline data authentication.
 */
public class AflParser {
	private final byte[] afl;

	public AflParser(byte[] afl) {
		this.afl = afl;
	}

	public ArrayList parse() throws TlvParseException {
		// A length that is not a multiple of four rejects the whole value; an empty AFL passes and
		// yields an empty list.
		if (afl.length % 4 != 0) {
			throw new TlvParseException("AFL of " + afl.length + " bytes is no list of 4-byte entries");
		}
		ArrayList entries = new ArrayList();
		for (int i = 0; i < afl.length; i += 4) {
			// Bytes are masked to 0..255 before use; a first byte 0x10 gives SFI 0x10 >> 3 = 2.
			entries.add(new AflEntry((afl[i] & 0xFF) >> 3, afl[i + 1] & 0xFF, afl[i + 2] & 0xFF));
		}
		return entries;
	}
}
