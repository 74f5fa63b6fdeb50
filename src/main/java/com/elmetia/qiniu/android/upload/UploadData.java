/*
 * Upload input that Uploader.uploadFile passes unchanged to ClientConfig.upload as the body.
 */
package com.elmetia.qiniu.android.upload;

import java.io.File;
import java.util.Map;

public final class UploadData {

	public byte[] data;

	public File file;

	public String token;

	public String key;

	public Map<String, String> params;
}
