/*
 * Judges chat HTTP replies by their JSON result code and turns failures into KTError values;
 * ChatConnection.connect attaches the shared instance.
 */
package com.elmetia.chat.session;

import com.elmetia.cache.Request;
import com.elmetia.cache.Response;
import com.elmetia.cache.ResponseHandler;
import com.elmetia.chat.ChatKeys;
import com.elmetia.open.KTError;

import org.json.JSONObject;

public class ChatResponseHandler implements ResponseHandler {
	public static ChatResponseHandler instance;

	/**
	 * Synchronized so concurrent first calls still share a single instance.
	 */
	public static synchronized ChatResponseHandler getInstance() {
		if (instance == null) {
			instance = new ChatResponseHandler();
		}
		return instance;
	}

	@Override
	public boolean isSuccess(Request request, Response response, Object parsed) {
		// Success requires a JSONObject whose code is 0; a missing code also reads as 0 through
		// optInt.
		if (parsed != null && parsed instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) parsed;
			return jsonObj.optInt(ChatKeys.resultCode) == 0;
		}
		return false;
	}

	@Override
	public Object onSuccess(Request request, Response response, Object parsed) {
		return parsed;
	}

	@Override
	public Object onFailure(Request request, Response response, Object parsed) {
		// fallback code when there is no response body
		int errorCode = 10104;
		// With a body present, its result code replaces the 10104 fallback, and a body lacking the
		// code yields 0.
		if (parsed != null) {
			JSONObject jsonObj = (JSONObject) parsed;
			errorCode = jsonObj.optInt(ChatKeys.resultCode);
		}
		return new KTError(errorCode, null);
	}
}
