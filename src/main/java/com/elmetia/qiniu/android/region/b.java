package com.elmetia.qiniu.android.region;

/**
 * Where uploads go: the up host and its backup (urls, or host names taken as http). The two
 * presets stand for the storage service's data centres; they take their host from the setting
 * "elmetia.upload.host" (a system property), which the server replacement sets to itself.
 */
public class b {
	public static final String HOST_PROPERTY = "elmetia.upload.host";

	/** Preset of upload type 0. */
	public static final b a = new b(null, null, null, null);
	/** Preset of the other upload types. */
	public static final b b = new b(null, null, null, null);

	final String up;
	final String upBackup;
	final String upIp;
	final String ioHost;

	b(String up, String upBackup, String upIp, String ioHost) {
		this.up = up;
		this.upBackup = upBackup;
		this.upIp = upIp;
		this.ioHost = ioHost;
	}

	public static b a(String up, String upBackup, String upIp, String ioHost) {
		return new b(up, upBackup, upIp, ioHost);
	}

	/** The up host's url; the backup's with backup. Null when none is set. */
	public String a(boolean backup) {
		String host = backup ? upBackup : up;
		if (host == null || host.isEmpty()) {
			host = System.getProperty(HOST_PROPERTY);
		}
		if (host == null || host.isEmpty()) {
			return null;
		}
		return host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host;
	}
}
