/*
 * Builds the SDK's API requests and routes them through one shared dispatcher. createRequest picks
 * a cacheable or plain Request, attaches the JSON parser and JsonHandler and copies in the common
 * params. sendRequest fails requests at once while the service is off, otherwise it queues them.
 * JsonHandler then decides success from "code" and turns the JSON into the result object or a
 * KTError.
 */
package com.elmetia.errors;

import com.elmetia.cache.CacheableRequest;
import com.elmetia.cache.JsonResponseParser;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.Response;
import com.elmetia.cache.ResponseDispatcher;
import com.elmetia.cache.ResponseHandler;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.SdkConfig;
import com.elmetia.open.KTError;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the SDK's API requests and sends them through one dispatcher. The server answers a JSON
 * object; "code" 0 (or none) is success, anything else an error with "msg". The success result is
 * the filled response holder or class, else the JSON object; the error result is a KTError (10104
 * when nothing usable came back).
 */
public class RequestManager {
	public static final int NETWORK_ERROR = 10104;
	/** The answer to any call but base info while the service is off for the game. */
	public static final int SERVICE_DISABLED = 10102;
	/** Params every request carries (the game key and device id, put there at start). */
	public static final Map<String, Object> commonParams = new ConcurrentHashMap<String, Object>();
	/**
	 * Tags start at 1 and are unique within the process; cancelRequest identifies a request by its
	 * tag.
	 */
	static final AtomicInteger nextTag = new AtomicInteger(1);
	static ResponseDispatcher dispatcher;

	/**
	 * Synchronized, so threads calling it for the first time at once still share a single
	 * dispatcher.
	 */
	public static synchronized ResponseDispatcher getDispatcher() {
		if (dispatcher == null) dispatcher = new ResponseDispatcher();
		return dispatcher;
	}

	/** needLogin marks calls made for the logged-in user. */
	public static Request createRequest(String url, boolean needLogin, RequestListener listener) {
		return createRequest(url, needLogin, null, listener);
	}

	/** With options the answer is cached for options.cacheMillis ms (see RequestOptions). */
	public static Request createRequest(String url, boolean needLogin, RequestOptions options, RequestListener listener) {
		Request request;
		// Only a positive cacheMillis gives a cacheable request; options with 0 give a plain
		// request, and refreshCache and flags are then ignored.
		if (options != null && options.cacheMillis > 0) {
			CacheableRequest cr = new CacheableRequest();
			cr.setExpireTime(options.cacheMillis);
			cr.clearCache = options.refreshCache;
			cr.addFlags(options.flags);
			request = cr;
		} else {
			request = new Request();
		}
		request.url = url;
		request.tag = nextTag.getAndIncrement();
		request.parser = JsonResponseParser.getInstance();
		request.handler = JsonHandler.instance;
		// The log-in requirement travels as a request extra for whatever handles the request
		// later.
		request.putExtra("need-login", needLogin);
		// The common params are copied when the request is built, so later changes to commonParams
		// do not reach requests already created.
		for (Map.Entry<String, Object> p : commonParams.entrySet()) request.putParam(p.getKey(), p.getValue());
		request.addListener(listener);
		return request;
	}

	/**
	 * Queues the request; returns its tag, which cancelRequest takes. Until the base info says the
	 * service is on, only requests marked "skip-ktenabled-check" go out; the others fail at once.
	 */
	public static int sendRequest(Request request) {
		// A request not marked to skip the check is answered at once with error 10102 and never
		// queued; its tag is still returned, so callers handle both paths the same way.
		if (!request.getExtraBoolean("skip-ktenabled-check", false) && !SdkConfig.isEnabled()) {
			request.notifyResponse(false, null, new KTError(SERVICE_DISABLED, null));
		} else {
			getDispatcher().enqueue(request);
		}
		return request.tag;
	}

	public static void cancelRequest(int tag) {
		getDispatcher().cancel(tag);
	}

	/**
	 * How an answer is cached: cacheMillis is its lifetime in ms (0: not cached), refreshCache drops
	 * the cached answer and asks the server again, flag 2 still answers from an expired entry.
	 */
	public static class RequestOptions {
		public boolean refreshCache;
		public long cacheMillis;
		public int flags;

		public static RequestOptions obtain() {
			return new RequestOptions();
		}

		public void addFlag(int flag) {
			// Flags add up by bitwise OR, so several addFlag calls combine.
			flags |= flag;
		}
	}

	static class JsonHandler implements ResponseHandler {
		static final JsonHandler instance = new JsonHandler();

		@Override
		public boolean isSuccess(Request r, Response resp, Object parsed) {
			// Anything but a JSON object fails; an object with no "code" counts as code 0, which
			// is success.
			return parsed instanceof JSONObject && ((JSONObject) parsed).optInt("code", 0) == 0;
		}

		@Override
		public Object onSuccess(Request r, Response response, Object parsed) {
			JSONObject json = (JSONObject) parsed;
			String text = json.toString();
			// A ready response holder takes precedence, then a new instance of responseClass, then
			// the raw JSON object.
			if (r.responseHolder != null) {
				r.responseHolder.fromJSON(json, text);
				return r.responseHolder;
			}
			if (r.responseClass != null) {
				try {
					// responseClass needs a public no-argument constructor; a failure here is
					// rethrown unchecked rather than turned into a KTError.
					JsonParsable item = r.responseClass.newInstance();
					item.fromJSON(json, text);
					return item;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return json;
		}

		@Override
		public Object onFailure(Request r, Response response, Object parsed) {
			if (parsed instanceof JSONObject) {
				JSONObject json = (JSONObject) parsed;
				// A JSON answer reaching here has a non-zero code, which becomes the error code,
				// with "msg" as the message or null when absent.
				return new KTError(json.optInt("code"), json.optString("msg", null));
			}
			// Without a JSON object the error is 10104, carrying the response's error text when
			// there is one.
			return new KTError(NETWORK_ERROR, response != null && response.error != null ? response.error.toString() : null);
		}
	}
}
