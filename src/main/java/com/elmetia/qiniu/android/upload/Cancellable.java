/*
 * Cancellation check; buildResult turns a CancelException into a cancelled result.
 */
package com.elmetia.qiniu.android.upload;

import java.io.IOException;

public interface Cancellable {

	boolean isCancelled();

	public static class CancelException extends IOException {
	}
}
