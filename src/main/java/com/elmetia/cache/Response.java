/*
 * Plain holder for one answer: body bytes, header value lists by name, status code, any exception
 * and a success flag.
 */
package com.elmetia.cache;

import java.util.List;
import java.util.Map;

/** A raw answer from the network, the cache or an interceptor. */
public class Response {
	public byte[] data;
	public Map<String, List<String>> headers;
	public int statusCode;
	public Exception error;
	public boolean success;
}
