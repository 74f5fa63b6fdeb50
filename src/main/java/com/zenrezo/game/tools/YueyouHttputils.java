/*
 * Builds a form body from the map, POSTs it to the verify endpoint and returns the reply text in
 * the given encoding. Any failure returns "".
 */
package com.zenrezo.game.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the YueYou log-in data to the game's own verify server as a form and returns its reply.
 * The server is named by the system property cave.channel.server (default this machine).
 */
public class YueyouHttputils {

	public static String sendPostMessage(Map<String, String> params, String encoding) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Only values are URL-encoded, so keys must already be form-safe. A null value
				// makes URLEncoder throw, which ends in the "" return.
				body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), encoding));
			}
			byte[] bytes = body.toString().getBytes(encoding);
			// The system property is read on every call.
			String server = System.getProperty("cave.channel.server", "http://127.0.0.1:8310");
			conn = (HttpURLConnection) new URL(server + "/yueyou/verify").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// Any status other than 200, other 2xx codes included, returns "" without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString(encoding);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers cannot tell a failure from an empty reply, because both give "".
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
