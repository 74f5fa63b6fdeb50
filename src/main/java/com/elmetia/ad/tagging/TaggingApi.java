/*
 * Each call builds one POST request against baseUrl, fills in its parameters and hands it to
 * RequestManager, returning whatever sendRequest returns. All three calls share create, so baseUrl
 * must be set before any of them. The calls take their ids as arguments, and nothing is kept
 * between them here.
 */
package com.elmetia.ad.tagging;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.errors.RequestManager;

import org.json.JSONArray;

/**
 * The tagging service's calls (TaggingManager): register the device, then the account, then submit
 * batches of events. baseUrl is the "url" of the base info's tagging settings. Each answer is a
 * JSON object {code, data{device_id | account_id}}, handed to the listener as it came.
 */
public class TaggingApi {
	public static String baseUrl;

	public static int initDevice(String appId, String deviceId, String model, String channel, String version,
			RequestListener listener) {
		Request request = create("device/init", listener);
		request.putParam("app_id", appId);
		request.putParam("device_id", deviceId);
		request.putParam("model", model);
		request.putParam("channel", channel);
		request.putParam("app_version", version);
		return RequestManager.sendRequest(request);
	}

	public static int initAccount(String deviceId, int accountType, String openId, String version,
			RequestListener listener) {
		Request request = create("account/init", listener);
		request.putParam("tagging_device_id", deviceId);
		request.putParam("account_type", accountType);
		request.putParam("open_id", openId);
		request.putParam("app_version", version);
		return RequestManager.sendRequest(request);
	}

	public static int submitData(String deviceId, String accountId, String version, JSONArray events,
			RequestListener listener) {
		Request request = create("data/submit", listener);
		request.putParam("tagging_device_id", deviceId);
		request.putParam("account_id", accountId);
		request.putParam("app_version", version);
		// The whole batch travels as a single parameter holding the array's JSON text.
		request.putParam("events", events.toString());
		return RequestManager.sendRequest(request);
	}

	static Request create(String path, RequestListener listener) {
		// A null baseUrl counts as empty, leaving the path alone with a leading slash, such as
		// "/device/init".
		String base = baseUrl == null ? "" : baseUrl;
		// A slash is added only when the base lacks one, so the bases "a/api" and "a/api/" both
		// give "a/api/device/init".
		Request request = RequestManager.createRequest(base.endsWith("/") ? base + path : base + "/" + path, false,
				listener);
		request.setPostType(1);
		return request;
	}
}
