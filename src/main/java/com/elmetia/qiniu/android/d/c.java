package com.elmetia.qiniu.android.d;

import java.io.File;

/** Names the record of an upload of the file under the key (the key generator of the recorder). */
public interface c {
	String a(String key, File file);
}
