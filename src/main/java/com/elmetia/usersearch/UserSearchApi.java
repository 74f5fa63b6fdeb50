/*
 * Builds and sends a paged user search against the region-specific "game/user/search" endpoint,
 * parsing the "users" array into UserInfo2 items.
 */
package com.elmetia.usersearch;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.errors.RequestManager;
import com.elmetia.context.RegionConfig;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;

public class UserSearchApi
{
	public static int searchUsers(String keyword, int cursor, int count, RequestListener listener){
		String url = RegionConfig.buildApiUrl("game/user/search", 3);
		Request request = RequestManager.createRequest(url, false, listener);
		request.putParam("keyword", keyword);
		request.putParam("cursor", cursor);
		request.putParam("count", count);
		// The search_username flag is always sent as 1. The listener receives the parsed
		// Paginator, and the int returned by sendRequest is passed back to the caller.
		request.putParam("search_username", 1);
		request.setResponseHolder(new Paginator("users", UserInfo2.class));
		return RequestManager.sendRequest(request);
	}
}
