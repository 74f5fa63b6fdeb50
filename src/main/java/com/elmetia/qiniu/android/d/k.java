package com.elmetia.qiniu.android.d;

import java.util.HashMap;
import java.util.Map;

/** The options of one upload: extra form fields, the file's type, whether a crc32 goes along, progress and cancel. */
public class k {
	public final Map<String, String> a;
	public final String b;
	public final boolean c;
	public final h d;
	public final f e;

	public k(Map<String, String> params, String mimeType, boolean checkCrc, h progress, f cancel) {
		a = params == null ? new HashMap<String, String>() : params;
		b = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
		c = checkCrc;
		d = progress;
		e = cancel;
	}
}
