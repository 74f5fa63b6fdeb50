/*
 * Builds the header bytes of one DOL entry: the tag's bytes parsed from hex, then the length in
 * BER short or long form.
 */
package com.brivofen.nfc.emv.tlv;

import com.risetek.common.util.ByteUtils;

import java.io.ByteArrayOutputStream;

/** Writes the tag and length of a BER-TLV object: one DOL entry. */
public class TlvEncoder {

	public static byte[] encode(String tag, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tagBytes = ByteUtils.hexToBytes(tag);
		out.write(tagBytes, 0, tagBytes.length);
		// A length below 0x80 takes one byte. 200 becomes 81 C8, and 300 becomes 82 01 2C, because
		// write keeps only each int's low byte.
		if (length < 0x80) {
			out.write(length);
		} else if (length <= 0xFF) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length);
		}
		return out.toByteArray();
	}
}
