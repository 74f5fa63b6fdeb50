/*
 * Gives a hook that can answer a request in place of the network; a non-null Response stands for
 * the answer.
 */
package com.elmetia.cache;

/** Answers a request before the network, or returns null to pass it on. */
public interface RequestInterceptor {
	Response interceptRequest(Request request);
}
