/*
 * A plain mutable holder; DownloadManager reads only url, fileSize and savePath from it.
 */
package com.dorrevik.download;

/**
 * 下载任务：地址、预期大小（0 为未知）、保存路径，以及下载后是否要解压（由调用方的加载步骤处理）
 */
public final class DownloadTask {
	public String url;
	public long fileSize;
	public boolean unzip;
	public String savePath;
}
