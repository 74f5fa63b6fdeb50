package com.elmetia.i.page;

import com.elmetia.context.AbstractItem;

/**
 * Callback through which list items report actions, such as taps, to their owning page.
 */
public interface ItemActionListener {
   /**
    * Handles an action triggered by an item.
    * 
    * @param source
    *           action source
    * @param type
    *           the operation type
    * @param data
    *           the data object
    */
   void onItemAction(AbstractItem source, int type, Object data);
}
