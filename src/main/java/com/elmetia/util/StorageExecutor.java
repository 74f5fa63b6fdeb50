/*
 * Lazily creates one single-thread executor on first use and hands the same one out afterwards, so
 * submitted work runs one job at a time in submission order. The synchronized getter keeps two
 * first calls from creating two executors.
 */
package com.elmetia.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread for file and preference writes, in order. */
public class StorageExecutor {
	static ExecutorService executor;

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) executor = Executors.newSingleThreadExecutor();
		return executor;
	}
}
