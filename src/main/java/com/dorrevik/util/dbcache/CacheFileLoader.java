/*
 * Unpacks a zip from a local path or an http(s) URL into a cache directory on the calling thread
 * and reports to a DownloadListener. load writes each entry to disk and calls onProgress after
 * each file. It ends with onError(ERROR) or onSuccess(localPath), along with the matching return
 * code.
 */
package com.dorrevik.util.dbcache;

import android.content.Context;

import com.dorrevik.download.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 加载工具缓存包：把一个 zip 包（本地路径或 http 地址）解压到本地缓存目录
 */
final class CacheFileLoader {
	static final int SUCCESS = 0;
	static final int ERROR = -1;

	CacheFileLoader(Context context) {
	}

	/**
	 * 在调用线程上执行，返回 {@link #SUCCESS} 或 {@link #ERROR}
	 */
	static int load(String url, String localPath, DownloadListener listener) {
		File dir = new File(localPath);
		dir.mkdirs();
		// total is the file length for a local path and stays 0 for http(s); done adds each
		// entry's compressed size, or 0 when the entry does not record one.
		long total = 0;
		long done = 0;
		try {
			InputStream raw;
			if (url.startsWith("http://") || url.startsWith("https://")) {
				raw = new URL(url).openStream();
			} else {
				File file = new File(url);
				total = file.length();
				raw = new FileInputStream(file);
			}
			try (ZipInputStream zin = new ZipInputStream(raw)) {
				ZipEntry entry;
				byte[] buf = new byte[8192];
				String root = dir.getCanonicalPath();
				while ((entry = zin.getNextEntry()) != null) {
					File out = new File(dir, entry.getName());
					String outPath = out.getCanonicalPath();
					// An entry's canonical path must be the cache directory or lie inside it; a
					// name like ../x.txt resolves above it and aborts the whole load with onError.
					if (!outPath.equals(root) && !outPath.startsWith(root + File.separator)) {
						throw new IOException("Entry outside cache directory: " + entry.getName());
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(out)) {
						int n;
						while ((n = zin.read(buf)) != -1) {
							os.write(buf, 0, n);
						}
					}
					done += entry.getCompressedSize() > 0 ? entry.getCompressedSize() : 0;
					listener.onProgress(total, done);
				}
			}
		} catch (Exception e) {
			listener.onError(ERROR);
			return ERROR;
		}
		listener.onSuccess(localPath);
		return SUCCESS;
	}
}
