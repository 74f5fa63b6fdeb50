/*
 * Offers a RequestListener whose callbacks are all empty, so anonymous subclasses override just
 * onResult, as KTChat and ChatManager do.
 */
package com.elmetia.cache;

public class RequestListenerAdapter implements RequestListener {
	@Override
	public void onResult(Request request, boolean success, Object result, Object error) {
	}

	@Override
	public void onStart(Request request) {
	}

	@Override
	public void onProgress(Request request, int a, int b, int c, int d) {
	}
}
