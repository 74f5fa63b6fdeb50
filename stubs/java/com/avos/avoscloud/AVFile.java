/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement (see AVCloudStore): a file uploaded from a local path, whose
 * bytes the store keeps until it is deleted.
 */
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class AVFile {

	final String name;
	byte[] data;
	String objectId;

	AVFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
		File f = new File(absoluteLocalFilePath);
		if (!f.isFile()) {
			throw new FileNotFoundException(absoluteLocalFilePath);
		}
		try {
			return new AVFile(name, Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			throw new FileNotFoundException(absoluteLocalFilePath + ": " + e);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Progress comes once as 100, where a real upload reports it in steps.
	 */
	public void saveInBackground(final SaveCallback saveCallback, final ProgressCallback progressCallback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				AVCloudStore.saveFile(AVFile.this);
				if (progressCallback != null) {
					progressCallback.done(100);
				}
				if (saveCallback != null) {
					saveCallback.done(null);
				}
			}
		});
	}

	public void getDataInBackground(final GetDataCallback callback, final ProgressCallback progressCallback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] bytes = AVCloudStore.fileData(objectId);
					if (progressCallback != null) {
						progressCallback.done(100);
					}
					callback.done(bytes, null);
				} catch (AVException e) {
					callback.done(null, e);
				}
			}
		});
	}

	public void deleteInBackground(final DeleteCallback callback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				AVException error = null;
				try {
					AVCloudStore.deleteFile(objectId);
				} catch (AVException e) {
					error = e;
				}
				if (callback != null) {
					callback.done(error);
				}
			}
		});
	}
}
