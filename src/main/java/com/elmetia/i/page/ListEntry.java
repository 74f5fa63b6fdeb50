/*
 * Plain mutable holder for one entry. The constructor sets id, text and icon resource, and leaves
 * iconUrl null, visible true and hasMenu false.
 */
package com.elmetia.i.page;

/** One entry of a tab strip or item list: its id, text and icon (a resource or a url). */
public class ListEntry {
	public int id;
	public String text;
	public int iconResId;
	public String iconUrl;
	public boolean visible = true;
	/** The entry opens a menu when tapped again. */
	public boolean hasMenu;

	public ListEntry(int id, String text, int iconResId) {
		this.id = id;
		this.text = text;
		this.iconResId = iconResId;
	}
}
