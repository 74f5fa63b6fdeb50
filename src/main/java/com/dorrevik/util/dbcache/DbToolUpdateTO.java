/*
 * Gson-filled holder of one update offer: a version, a full package (url, fileSize) and a patch
 * (patchUrl, patchFileSize). Any field missing from the JSON stays 0 or null.
 */
package com.dorrevik.util.dbcache;

import com.google.gson.annotations.SerializedName;

/**
 * 工具更新信息：最新版本、完整包和相邻版本的预更新包
 */
final class DbToolUpdateTO {
	@SerializedName("version")
	private int version;
	@SerializedName("url")
	private String url;
	@SerializedName("fileSize")
	private long fileSize;
	@SerializedName("patchUrl")
	private String patchUrl;
	@SerializedName("patchFileSize")
	private long patchFileSize;

	int getVersion() {
		return version;
	}

	String getUrl() {
		return url;
	}

	long getFileSize() {
		return fileSize;
	}

	String getPatchUrl() {
		return patchUrl;
	}

	long getPatchFileSize() {
		return patchFileSize;
	}
}
