package com.brivofen.nfc.emv.tlv;

import com.risetek.common.util.ByteUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The values read from the card, by tag (upper-case hex). A GENERATE AC command is kept under the
 * secondary key set before it.
 */
public class TlvCache {
	private static final Map<String, byte[]> values = new HashMap<String, byte[]>();
	private static byte[] secondaryKey;

	/** Keeps the node's value under its tag, and those of all the objects inside it. */
	public static synchronized void storeTree(TlvNode node) {
		values.put(node.getTag(), node.getValue());
		for (int i = 0; i < node.getChildren().size(); i++) {
			storeTree((TlvNode) node.getChildren().elementAt(i));
		}
	}

	/** Forgets the values of the card read before. */
	public static synchronized void clear() {
		values.clear();
	}

	public static synchronized byte[] load(String tag) {
		return values.get(tag.toUpperCase(Locale.ROOT));
	}

	public static synchronized void setSecondaryKey(byte[] key) {
		secondaryKey = key;
	}

	public static synchronized void storeCommand(byte[] command) {
		values.put(ByteUtils.bytesToHex(secondaryKey), command);
	}
}
