package com.elmetia.qiniu.android.d.a;

import java.io.File;
import java.io.IOException;

/** Where the records of unfinished uploads are kept: a directory, made if missing. */
public class a {
	public final String a;

	public a(String directory) throws IOException {
		File dir = new File(directory);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("mkdir failed: " + directory);
		}
		if (!dir.isDirectory()) {
			throw new IOException("not a directory: " + directory);
		}
		a = directory;
	}
}
