/*
 * Marker interface for item models, adding nothing beyond IdentifiableItem.
 */
package com.elmetia.context;

import com.elmetia.config.IdentifiableItem;

public interface ItemContract extends IdentifiableItem {

}
