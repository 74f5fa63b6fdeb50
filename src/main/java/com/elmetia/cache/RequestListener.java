/*
 * Defines the caller's callbacks for a request; only onResult must be written, while onStart and
 * onProgress default to doing nothing.
 */
package com.elmetia.cache;

/** The caller's side of a request: onResult gets the success result or the error. */
public interface RequestListener {
	void onResult(Request request, boolean success, Object result, Object error);

	default void onStart(Request request) {
	}

	default void onProgress(Request request, int a, int b, int c, int d) {
	}
}
