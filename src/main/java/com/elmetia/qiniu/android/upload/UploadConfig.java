/*
 * Holds no settings, yet Uploader passes a non-null instance to ClientConfig.applyConfig.
 */
package com.elmetia.qiniu.android.upload;

public final class UploadConfig {
}
