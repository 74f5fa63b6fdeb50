/*
 * Gson fills the two private fields by their JSON names; with no setters, the values come from
 * parsing.
 */
package com.dorrevik.util.dbcache;

import com.google.gson.annotations.SerializedName;

/**
 * 工具更新检查的返回：code 200 表示有更新信息
 */
final class DbToolUpdateResultTO {
	@SerializedName("code")
	private int code;
	@SerializedName("updateInfo")
	private DbToolUpdateTO updateInfo;

	int getCode() {
		return code;
	}

	DbToolUpdateTO getUpdateInfo() {
		return updateInfo;
	}
}
