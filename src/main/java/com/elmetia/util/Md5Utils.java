/*
 * Hashes text with MD5 and writes each of the 16 digest bytes as two hex digits, giving 32
 * characters; any failure in digesting or encoding yields null.
 */
package com.elmetia.util;

import java.security.MessageDigest;

public class Md5Utils {
	/** Lower-case hex MD5 of the UTF-8 bytes; null for null. */
	public static String md5(String s) {
		if (s == null) return null;
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder b = new StringBuilder();
			for (byte x : d) b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
