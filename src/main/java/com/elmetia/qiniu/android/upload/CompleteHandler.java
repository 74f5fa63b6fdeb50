package com.elmetia.qiniu.android.upload;

import org.json.JSONObject;

/**
 * handle upload completion
 */
public interface CompleteHandler {

	/**
	 * called when the upload finishes
	 * 
	 * @param result
	 *            response with control information
	 * @param rep
	 *            response with body
	 */
	void onComplete(UploadResult result, JSONObject rep);
}
