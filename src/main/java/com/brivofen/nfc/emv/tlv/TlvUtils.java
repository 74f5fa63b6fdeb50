/*
 * Helpers over parsed TlvNode trees.
 */
package com.brivofen.nfc.emv.tlv;

import java.util.ArrayList;

public class TlvUtils {

	/** Whether the node or an object inside it has one of the tags (upper-case hex). */
	public static boolean containsTag(TlvNode node, ArrayList tags) {
		// Depth-first search: the node's own tag first, then each child in order, stopping at the
		// first match.
		if (tags.contains(node.getTag())) {
			return true;
		}
		for (int i = 0; i < node.getChildren().size(); i++) {
			if (containsTag((TlvNode) node.getChildren().elementAt(i), tags)) {
				return true;
			}
		}
		return false;
	}
}
