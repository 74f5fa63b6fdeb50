/*
 * Plain holder for the details of a single upload; nothing here validates the fields, so token,
 * key and hosts are whatever the caller set.
 */
package com.elmetia.video;

/** A video's upload to the storage service (UploadHelper.upload sends it). */
public class VideoUpload {

	/** One upload: the file, the storage's token and key for it, and where it goes. */
	public static class Task {
		/** 0: the first data centre, else the second (when no up host is given). */
		public int type;
		public String filePath;
		public String token;
		public String key;
		public String upHost;
		public String upHostBackup;
	}
}
