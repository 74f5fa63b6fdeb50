/*
 * The code is the cell's id, so cells with the same code share an id.
 */
package com.elmetia.model;

/** One cell of an emoji panel: an emoji's code (its characters), or "delete" / "dummy". */
public class EmojiEntry {
	public String code;

	public EmojiEntry(String code) {
		this.code = code;
	}

	public String getId() {
		return code;
	}
}
