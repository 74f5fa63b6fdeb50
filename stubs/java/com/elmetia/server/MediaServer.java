package com.elmetia.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the storage service the community SDK uploads images and videos to, a part of the
 * community server replacement (CommunityServer registers it). Form upload at "media/upload"
 * (multipart fields token, key, file; the token must be one this server issued): it stores the
 * file and answers {"key", "hash"}, or an HTTP error with {"error"}. "media/&lt;key&gt;" gives a
 * stored file back. It points the upload client at itself with the system property
 * "elmetia.upload.host".
 */
public class MediaServer {
	public static final String HOST_PROPERTY = "elmetia.upload.host";

	/** A stored file. */
	public static class StoredFile {
		public final byte[] data;
		public final String type;
		public final String name;

		StoredFile(byte[] data, String type, String name) {
			this.data = data;
			this.type = type;
			this.name = name;
		}
	}

	final CommunityServer server;
	final Map<String, Boolean> tokens = new ConcurrentHashMap<String, Boolean>();
	public final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();

	MediaServer(CommunityServer server) {
		this.server = server;
	}

	/** Adds the storage to the server; the server keeps it as {@link CommunityServer#media}. */
	static MediaServer addTo(CommunityServer server) {
		final MediaServer m = new MediaServer(server);
		server.http.createContext("/media/", m::handle);
		return m;
	}

	/** Points the upload client at this storage (when the server starts). */
	void started() {
		System.setProperty(HOST_PROPERTY, uploadUrl());
	}

	void stopped() {
		if (uploadUrl().equals(System.getProperty(HOST_PROPERTY))) System.clearProperty(HOST_PROPERTY);
	}

	public String uploadUrl() {
		return server.baseUrl() + "media/upload";
	}

	/** The url the file stored under key is fetched from. */
	public String fileUrl(String key) {
		return server.baseUrl() + "media/" + key;
	}

	/** A new upload token, as the service hands one to the app's backend. */
	public String issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.put(token, true);
		return token;
	}

	/** Stores a file as an upload would (for a test's fixtures). */
	public void put(String key, byte[] data, String type) {
		files.put(key, new StoredFile(data, type, key));
	}

	void handle(HttpExchange x) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = x.getRequestURI().getPath().substring("/media/".length());
			server.calls.add("media/" + path);
			if (path.equals("upload") && "POST".equals(x.getRequestMethod())) {
				JSONObject answer = upload(x);
				status = answer.has("error") ? answer.getInt("status") : 200;
				answer.remove("status");
				out = answer.toString().getBytes("UTF-8");
			} else {
				StoredFile f = files.get(path);
				if (f == null) {
					// a sized image (the app asks for "<key>_WxH"): the stored file
					f = files.get(path.replaceFirst("_\\d+x\\d+(\\.\\w+)?$", "$1"));
				}
				if (f == null) {
					status = 404;
					out = new JSONObject().put("error", "no such file").toString().getBytes("UTF-8");
				} else {
					type = f.type;
					out = f.data;
				}
			}
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes("UTF-8");
		}
		x.getResponseHeaders().add("Content-Type", type);
		x.getResponseHeaders().add("X-Reqid", Long.toHexString(System.nanoTime()));
		x.sendResponseHeaders(status, out.length);
		OutputStream os = x.getResponseBody();
		os.write(out);
		os.close();
	}

	JSONObject upload(HttpExchange x) throws Exception {
		byte[] body = CommunityServer.readAll(x.getRequestBody());
		String ctype = x.getRequestHeaders().getFirst("Content-Type");
		if (ctype == null || !ctype.startsWith("multipart/form-data")) {
			return new JSONObject().put("status", 400).put("error", "not a form upload");
		}
		Map<String, String> p = new LinkedHashMap<String, String>();
		CommunityServer.parseMultipart(body, ctype.substring(ctype.indexOf("boundary=") + 9), p);
		String token = p.get("token");
		if (token == null || !tokens.containsKey(token)) {
			return new JSONObject().put("status", 401).put("error", "bad token");
		}
		if (!p.containsKey("file")) {
			return new JSONObject().put("status", 400).put("error", "file is empty");
		}
		byte[] data = p.get("file").getBytes("ISO-8859-1");
		if (p.containsKey("crc32") && Long.parseLong(p.get("crc32")) != crc32(data)) {
			return new JSONObject().put("status", 406).put("error", "crc32 not match");
		}
		String hash = hash(data);
		String key = p.containsKey("key") ? p.get("key") : hash;
		String s = new String(body, "ISO-8859-1");
		String fileType = "application/octet-stream";
		int part = s.indexOf("name=\"file\"");
		int t = s.indexOf("Content-Type: ", part);
		if (part >= 0 && t >= 0) fileType = s.substring(t + 14, s.indexOf("\r\n", t));
		files.put(key, new StoredFile(data, fileType, key));
		return new JSONObject().put("key", key).put("hash", hash);
	}

	static long crc32(byte[] data) {
		java.util.zip.CRC32 c = new java.util.zip.CRC32();
		c.update(data);
		return c.getValue();
	}

	static String hash(byte[] data) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte v : MessageDigest.getInstance("SHA-1").digest(data)) b.append(String.format("%02x", v));
		return b.toString();
	}
}
