/*
 * Polls the system-message API with a stored query token on the PollingTask schedule, scheduling
 * the next poll after every response, whether or not it succeeded.
 */
package com.elmetia.context;

import android.app.Activity;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.util.Persistence;

public class UserStatusPuller extends PollingTask {

	public static UserStatusPuller instance;

	public static UserStatusPuller getInstance() {
		if (instance == null) {
			instance = new UserStatusPuller();
			instance.tag = "UserStatus Puller";
		}
		return instance;
	}

	@Override
	public void doQuery() {
		// The current SDK context must be an Activity here, or the cast throws. A missing token is
		// sent as an empty string.
		String querytoken = Persistence.getPreferences((Activity) SdkCore.getCurrentContext()).getString("kt_query_user_status_store_data", "");
		MessageApi.querySystemMessages(querytoken, new RequestListenerAdapter() {
			@Override
			public void onResult(Request req, boolean successful, Object response, Object param) {
				scheduleNext();
			}
		});
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
