/*
 * Progress sink; UploadHandler.onProgress passes the step's offset as sent and the request's
 * totalSize as total.
 */
package com.elmetia.qiniu.android.upload;

public interface ProgressCallback2 {

	/**
	 * upload progress
	 * 
	 * @param sent
	 *            bytes sent in this step.
	 * @param total
	 *            total bytes need to send.
	 */
	void onProgress(int sent, int total);
}
