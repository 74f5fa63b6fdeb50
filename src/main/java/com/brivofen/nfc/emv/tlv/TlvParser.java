/*
 * Parses BER-TLV from any InputStream, one byte at a time. parseAll and parseRecords loop over
 * read until the stream ends, with and without values. parseNode takes a single object and treats
 * an empty stream as an error. A constructed object's value is parsed again by a new parser over
 * its bytes, so nesting is handled by recursion. Stream failures and truncation surface as
 * TlvParseException.
 */
package com.brivofen.nfc.emv.tlv;

import com.risetek.common.exception.TlvParseException;
import com.risetek.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads BER-TLV data objects (EMV Book 3, annex B) from a stream: a tag of one or more bytes (bit 6
 * of the first byte marks a constructed object, whose value holds more objects), a length of one
 * byte or 81/82/83 followed by 1-3 bytes, then the value. 00 bytes between objects are padding.
 */
public class TlvParser {
	private final InputStream in;

	public TlvParser(InputStream in) {
		this.in = in;
	}

	/** Every object up to the end of the stream, constructed ones with their children. */
	public Vector parseAll() throws TlvParseException {
		Vector nodes = new Vector();
		TlvNode node;
		// read returns null only when the stream ends between objects; an end inside an object
		// throws instead.
		while ((node = read(true)) != null) {
			nodes.addElement(node);
		}
		return nodes;
	}

	/** A data object list (DOL): tags with lengths and no values, up to the end of the stream. */
	public Vector parseRecords() throws TlvParseException {
		Vector nodes = new Vector();
		TlvNode node;
		// No values are read, so a DOL of 9F02 06 yields one node with length 6 and a null value.
		while ((node = read(false)) != null) {
			nodes.addElement(node);
		}
		return nodes;
	}

	/** The next object. */
	public TlvNode parseNode() throws TlvParseException {
		TlvNode node = read(true);
		if (node == null) {
			throw new TlvParseException("no TLV data");
		}
		return node;
	}

	/** The next object, or null at the end of the stream. */
	private TlvNode read(boolean withValue) throws TlvParseException {
		// The stream may end here cleanly, so this byte alone is read with required false.
		int b = next(false);
		// 00 bytes before a tag are skipped; the -1 that marks the end is not 0, so the loop stops
		// there.
		while (b == 0x00) {
			b = next(false);
		}
		if (b < 0) {
			return null;
		}
		boolean constructed = (b & 0x20) != 0;
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(b);
		// If the low five bits are all set, more tag bytes follow, each with bit 8 set except the
		// last: 9F 02 gives tag 9F02.
		if ((b & 0x1F) == 0x1F) {
			do {
				b = next(true);
				tag.write(b);
			} while ((b & 0x80) != 0);
		}
		String tagHex = ByteUtils.bytesToHex(tag.toByteArray());

		int length = next(true);
		// A byte from 81 to 83 gives how many length bytes follow, so 82 01 2C gives 300. A byte
		// under 80 is the length itself, and 80 or 84 to FF is rejected.
		if (length > 0x80 && length <= 0x83) {
			int count = length & 0x7F;
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | next(true);
			}
		} else if (length >= 0x80) {
			throw new TlvParseException("bad length byte " + Integer.toHexString(length) + " after tag " + tagHex);
		}
		// A DOL entry stops after its length and consumes no value bytes.
		if (!withValue) {
			return new TlvNode(tagHex, length, null, new Vector());
		}

		// Every value byte must be present, or next throws.
		byte[] value = new byte[length];
		for (int i = 0; i < length; i++) {
			value[i] = (byte) next(true);
		}
		// Children come from a fresh parser over the value, so padding and deeper nesting inside
		// it are handled the same way.
		Vector children = constructed
				? new TlvParser(new ByteArrayInputStream(value)).parseAll()
				: new Vector();
		return new TlvNode(tagHex, length, value, children);
	}

	private int next(boolean required) throws TlvParseException {
		int b;
		try {
			b = in.read();
		} catch (IOException e) {
			throw new TlvParseException(e.toString());
		}
		// An end of stream is allowed only where required is false, that is before an object's
		// first byte.
		if (b < 0 && required) {
			throw new TlvParseException("TLV data ends inside an object");
		}
		return b;
	}
}
