package com.elmetia.qiniu.android.d;

/** Hears the progress of an upload: the key and the part sent, 0 to 1. */
public interface h {
	void a(String key, double percent);
}
