/*
 * Runs downloads one at a time on a single background thread, writes each body into a .tmp file
 * next to savePath and renames that file once it is complete. Progress and the final outcome are
 * posted to a main-looper handler, so the listener sees every onProgress before the single
 * onSuccess or onError. Any failure gives ERROR_NETWORK, and 0 means success.
 */
package com.dorrevik.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理：在后台线程下载到任务的保存路径，结果回到主线程
 */
public final class DownloadManager {
	/**
	 * The only error code this class produces; deliver treats 0 as success.
	 */
	public static final int ERROR_NETWORK = 1;

	private static DownloadManager instance;

	/**
	 * A single thread, so queued tasks run one after another and never in parallel.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so that two threads calling this first at the same moment still get one
	 * instance.
	 */
	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public void start(final DownloadTask task, final DownloadListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int error = download(task, listener);
				// Posted after download returns, so this post queues behind all the progress posts
				// of the same task.
				deliver(listener, error, task.savePath);
			}
		});
	}

	private int download(DownloadTask task, final DownloadListener listener) {
		File target = new File(task.savePath);
		// Data is written to a side file, so savePath never holds a partial download.
		File tmp = new File(task.savePath + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return ERROR_NETWORK;
			}
			// An expected size from the task takes priority; otherwise the header value is used,
			// which is -1 when the server sends no length.
			final long total = task.fileSize > 0 ? task.fileSize : conn.getContentLength();
			long done = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					final long progress = done;
					// One post per chunk read. With the 8192-byte buffer a 1 MB file produces at
					// least 128 posts.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(total, progress);
						}
					});
				}
			} finally {
				conn.disconnect();
			}
			// The old target is deleted first, because renameTo can fail when the destination
			// already exists.
			target.delete();
			return tmp.renameTo(target) ? 0 : ERROR_NETWORK;
		} catch (Exception e) {
			// Any exception removes the partial side file.
			tmp.delete();
			return ERROR_NETWORK;
		}
	}

	private void deliver(final DownloadListener listener, final int error, final String path) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (error == 0) {
					listener.onSuccess(path);
				} else {
					listener.onError(error);
				}
			}
		});
	}
}
