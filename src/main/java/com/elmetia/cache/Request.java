/*
 * Collects everything one HTTP call needs in public fields and ordered maps, which the cache and
 * transport code read. buildUrl gives a sorted, stable cache key, buildQuery and getFullUrl give
 * the params in the order they were put, and isMultipart picks the body form. prepare announces
 * the start and notifyResponse delivers the outcome, each over a copy of the listener list. The
 * canceled and finished flags are volatile because cancel can come from one thread while the
 * worker and the main thread read them.
 */
package com.elmetia.cache;

import android.os.Handler;
import android.os.Looper;

import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

/**
 * One HTTP call: url, params, files, headers and how its answer is parsed and judged. method 1 is
 * POST, anything else GET. Listeners hear the result on the main thread unless postToMainThread is
 * cleared.
 */
public class Request {
	public String url;
	public int method;
	public int tag;
	public byte[] body;
	public String contentType;
	public ExecutorService executor;
	public ResponseParser parser;
	public ResponseHandler handler;
	/**
	 * When true, and notifyResponse runs off the main thread, delivery is posted to the main
	 * looper; when false, listeners run on whatever thread notifies.
	 */
	public boolean postToMainThread = true;
	public boolean withRequestId;
	public volatile boolean canceled;
	public volatile boolean finished;
	public Class<? extends JsonParsable> responseClass;
	public JsonParsable responseHolder;

	/**
	 * A LinkedHashMap, so buildQuery emits params in the order they were put; buildUrl sorts a
	 * copy instead.
	 */
	final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
	final LinkedHashMap<String, Object> files = new LinkedHashMap<String, Object>();
	final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	final HashMap<String, Object> extras = new HashMap<String, Object>();
	final ArrayList<RequestListener> listeners = new ArrayList<RequestListener>();

	public void putParam(String name, Object value) {
		// A null name or null value is dropped silently, so a param can never carry null into the
		// query.
		if (name != null && value != null) params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	public Set<String> getParamNames() {
		return params.keySet();
	}

	/** A file part: its bytes or a path. */
	public void putFile(String name, Object data) {
		if (name != null && data != null) files.put(name, data);
	}

	public Object getFile(String name) {
		return files.get(name);
	}

	public Set<String> getFileNames() {
		return files.keySet();
	}

	public void putHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	public void putExtra(String name, Object value) {
		extras.put(name, value);
	}

	public Object getExtra(String name) {
		return extras.get(name);
	}

	public boolean getExtraBoolean(String name, boolean def) {
		Object v = extras.get(name);
		// Any value that is not a Boolean, including a missing one, falls back to def.
		return v instanceof Boolean ? (Boolean) v : def;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPostType(int method) {
		this.method = method;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** The success result becomes a new instance of this class, filled from the JSON answer. */
	public void setResponseClass(Class<? extends JsonParsable> responseClass) {
		this.responseClass = responseClass;
	}

	/** The success result is this object (a page of items), filled from the JSON answer. */
	public void setResponseHolder(Paginator holder) {
		this.responseHolder = holder;
	}

	/** The API classes hand the page holder in under this name. */
	public void addListener(Paginator holder) {
		// Same as setResponseHolder: the holder becomes the success result and is not added as a
		// RequestListener.
		setResponseHolder(holder);
	}

	public void addListener(RequestListener listener) {
		// Duplicates are skipped by equals, so adding the same listener twice still notifies it
		// once.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public boolean isMultipart() {
		// Either any file part, or a content type set explicitly to multipart/form-data, makes the
		// body multipart.
		return !files.isEmpty() || (contentType != null && contentType.startsWith("multipart/form-data"));
	}

	/** The params as "a=1&b=2" (url-encoded, in the order put), leaving out the names in ignore. */
	public String buildQuery(List<String> ignore) {
		return query(params, ignore);
	}

	/** url with its params in name order (the ignored ones left out): the cache key. */
	public String buildUrl(List<String> ignoredParams) {
		String q = query(new TreeMap<String, Object>(params), ignoredParams);
		// A url that already has '?' gets the params appended with '&'; with no params left, the
		// bare url is the key.
		return q.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + q;
	}

	public String getFullUrl() {
		String q = buildQuery(null);
		return q.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + q;
	}

	static String query(Map<String, Object> map, List<String> ignore) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Ignored names are dropped before the separator is appended, so no stray '&' is left
			// behind.
			if (ignore != null && ignore.contains(e.getKey())) continue;
			if (b.length() > 0) b.append('&');
			try {
				// Values go through String.valueOf, so numbers and booleans encode as their text;
				// e.g. the name "q" with value "a b" gives "q=a+b".
				b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException x) {
				// Java guarantees UTF-8 support, so this exception only wraps an impossible
				// failure.
				throw new IllegalStateException(x);
			}
		}
		return b.toString();
	}

	/** Called on the worker before the request is answered; tells the listeners it started. */
	public void prepare() {
		// Clears finished so a request that is run again reads as in progress until its next
		// notifyResponse.
		finished = false;
		// Iterates a copy so a listener may add or remove listeners from inside onStart.
		for (RequestListener l : new ArrayList<RequestListener>(listeners)) l.onStart(this);
	}

	public void cancel() {
		canceled = true;
	}

	/** Hands the result to the listeners, once, unless the request was canceled. */
	public void notifyResponse(final boolean ok, final Object okResult, final Object failResult) {
		// finished is set even for a canceled request, so the caller can tell the request has
		// stopped.
		finished = true;
		if (canceled) return;
		// The listener list is snapshotted now, so listeners added after the result do not hear
		// it.
		final ArrayList<RequestListener> ls = new ArrayList<RequestListener>(listeners);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Checked again because cancel may land between the post and the main thread
				// running it.
				if (canceled) return;
				// Only one of the results reaches a listener: okResult on success, failResult
				// otherwise, with the other passed as null.
				for (RequestListener l : ls) l.onResult(Request.this, ok, ok ? okResult : null, ok ? null : failResult);
			}
		};
		// If the caller is already on the main thread, the listeners run at once instead of on a
		// later loop turn.
		if (postToMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(r);
		} else {
			r.run();
		}
	}
}
