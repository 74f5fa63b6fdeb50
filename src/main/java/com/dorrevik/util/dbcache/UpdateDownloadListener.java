/*
 * Receives the result of an update download and clears DbCacheManager's static update flag on both
 * success and error, so a later check can download again.
 */
package com.dorrevik.util.dbcache;

import android.content.Context;

import com.dorrevik.download.DownloadListener;

/**
 * 更新监听器
 */
final class UpdateDownloadListener implements DownloadListener {
	
	private final String targetPath, dirPath;
	private final int version;
	
	final DbCacheManager manager;
	
	UpdateDownloadListener(DbCacheManager p, String targetPath, String dirPath, int version) {
		this.manager = p;
		this.targetPath = targetPath;
		this.dirPath = dirPath;
		this.version = version;
	}
	
	@Override
	public void onProgress(long total, long downloaded) {
	}
	
	@Override
	public void onSuccess(String path) {
		// ---------- 复位准备相应下次下载 ----------
		DbCacheManager.resetUpdating();
		
		// ---------- 加载下载的文件 ----------
		Context context = manager.context;
		
		// On success the file at targetPath is loaded into dirPath, and the result is ignored.
		DbCacheManager.loadConfigAsync(context, targetPath, dirPath, new DbCacheManager.ConfigLoadTask.ResultListener2() {
			
			@Override
			public void onResult(boolean success) {
			}
		});
	}
	
	@Override
	public void onError(int e) {
		DbCacheManager.resetUpdating();
	}
}
