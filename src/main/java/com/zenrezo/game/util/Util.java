/*
 * Static helpers with no shared state. Each failure is printed and turned into a null or empty
 * return.
 */
package com.zenrezo.game.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Small helpers shared by the channel wrappers: a plain HTTP GET, an MD5 hex digest and the
 * bitmap-to-bytes conversion for share thumbnails.
 */
public class Util {

	/** GETs url?params and returns the body, or null when the request fails. */
	public static String sendGet(String url, String params) {
		HttpURLConnection conn = null;
		try {
			// params is appended as given, so the caller must URL-encode it. Null or empty params
			// send the bare URL.
			String full = (params == null || params.length() == 0) ? url : url + "?" + params;
			conn = (HttpURLConnection) new URL(full).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any non-2xx status returns null without reading the body.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The MD5 digest of the string's UTF-8 bytes as 32 lower-case hex digits. */
	public static String string2MD5(String in) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so byte -1 prints as "ff" and every byte
				// gives exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The bitmap as PNG bytes; recycles the bitmap afterwards when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			// Recycled only after compress has finished. The caller must not use the bitmap
			// afterwards.
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
