/*
 * Forwards request interception to the next interceptor, or returns null when none is set;
 * response callbacks are accepted and ignored.
 */
package com.elmetia.cache;

class CacheDelegate implements RequestInterceptor, ResponseHandler2 {
	public RequestInterceptor next;

	public CacheDelegate(RequestInterceptor next) {
		this.next = next;
	}

	@Override
	public Response interceptRequest(Request request) {
		return next != null ? next.interceptRequest(request) : null;
	}

	@Override
	public void onResponse(Request request, Response response, Object userData, boolean modified, Object listener, Object listener2) {
	}
}
