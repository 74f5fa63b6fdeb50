package com.elmetia.qiniu.android.d;

import com.elmetia.qiniu.android.b.j;

import org.json.JSONObject;

/** Hears the end of an upload, on the main thread: the key, how it went, and the server's answer (null if none). */
public interface g {
	void a(String key, j info, JSONObject response);
}
