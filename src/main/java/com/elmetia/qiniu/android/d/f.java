package com.elmetia.qiniu.android.d;

/** Asked while an upload runs: true cancels it. */
public interface f {
	boolean a();
}
