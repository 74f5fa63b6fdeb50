/*
 * Parses a paged list of game-inform messages. The Paginator base reads the shared fields, then
 * the list under listKey is rebuilt into a fresh items list by creating itemClass instances
 * reflectively. lastMsgId comes from last_msg_id or, failing that, from the first item.
 */
package com.elmetia.pagination;

import android.text.TextUtils;

import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.PushMessage;
import com.elmetia.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends Paginator{
	
	public String lastMsgId;
	
	public GameInformPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}

	@Override
	public void fromJSON(JSONObject json, String rawData) {
		super.fromJSON(json, rawData);
		
		lastMsgId = json.optString("last_msg_id");
		
		JSONArray jsonList = json.optJSONArray(listKey);
		int count = (jsonList == null ? 0 : jsonList.length());
		// A new list replaces the items reference, so only elements built in this loop remain
		// after parsing.
		items = new ArrayList<JsonParsable>();
		for (int i = 0; i < count; i++) {
			// itemClass must be a JsonParsable with an accessible no-argument constructor. If it
			// is not a JsonParsable, every element is skipped; if instantiation fails, that
			// element is logged and dropped.
			if (itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
				try {
					JsonParsable obj = (JsonParsable) itemClass.newInstance();
					obj.fromJSON(jsonList.optJSONObject(i), rawData);
					items.add(obj);
					
					// Fall back to the first message's id when the server sent none
					if(i==0 && (TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId))){
						lastMsgId = ((PushMessage) obj).msgId;
					}
				} catch (InstantiationException e) {
					Logger.error("KTGameInformPagination", "", e);
				} catch (IllegalAccessException e) {
					Logger.error("KTGameInformPagination", "", e);
				}
			}
		}
	}

}
