/*
 * Callback that gets the raw Response beside its parsed form and the chosen success or failure
 * result.
 */
package com.elmetia.cache;

/** Sees every result after the handler has judged it. */
public interface ResponseHandler2 {
	void onResponse(Request request, Response response, Object parsed, boolean success, Object okResult, Object failResult);
}
