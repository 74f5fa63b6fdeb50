/*
 * Global outcome callback; Uploader.wrapCompletion calls it after the caller's handler.
 */
package com.elmetia.qiniu.android.upload;

/**
 * Used for global handler
 * 
 */
public interface CompletionListener {

    void onSuccess(UploadResult result);

    void onFailure(UploadResult result);
}
