/*
 * Callbacks for one download: the byte progress, the saved path on success, or an error code on
 * failure.
 */
package com.dorrevik.download;

/**
 * 下载回调，在主线程上调用
 */
public interface DownloadListener {
	void onProgress(long total, long downloaded);

	void onSuccess(String path);

	void onError(int e);
}
