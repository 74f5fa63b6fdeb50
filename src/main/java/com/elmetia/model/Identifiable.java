/*
 * Adds toJSON to IdentifiableItem's id, so such items can be stored as text.
 */
package com.elmetia.model;

import com.elmetia.config.IdentifiableItem;

/** Something kept by its id that writes itself as JSON (a draft). */
public interface Identifiable extends IdentifiableItem {
	String toJSON();
}
