package com.brivofen.nfc.emv.tlv;

import java.util.Vector;

/**
 * One BER-TLV data object: its tag as upper-case hex, its length and value, and, for a constructed
 * tag, the objects inside the value. A DOL entry has a tag and a length but no value.
 */
public class TlvNode {
	private final String tag;
	private final int length;
	private final byte[] value;
	private final Vector children;

	TlvNode(String tag, int length, byte[] value, Vector children) {
		this.tag = tag;
		this.length = length;
		this.value = value;
		this.children = children;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public byte[] getValue() {
		return value;
	}

	/** The objects inside a constructed tag's value; empty for a primitive tag. */
	public Vector getChildren() {
		return children;
	}
}
