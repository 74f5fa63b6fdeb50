/*
 * The type doubles as the id, so counts in one list need distinct types. For example, type 2 gives
 * id "2".
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;

/** A number of a profile header (following, followers, likes): its type, count and title. */
public class CountItem implements IdentifiableItem {
	public int type;
	public int count;
	public int titleRes;

	@Override
	public String getId() {
		return String.valueOf(type);
	}
}
