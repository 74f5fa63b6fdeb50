/*
 * Describes one menu entry whose numeric type also serves as its string id, e.g. type 3 gives id
 * "3".
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;

/** An entry of a profile's menu list: its type (also its key in the list), icon and title. */
public class ProfileItem implements IdentifiableItem {
	public int type;
	public int iconRes;
	public int titleRes;

	@Override
	public String getId() {
		return String.valueOf(type);
	}
}
