package com.elmetia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the community SDK's backend, which can't be had: a small HTTP server on 127.0.0.1
 * (port chosen at start). start() points the SDK at it through the system property
 * "elmetia.api.base", which RegionConfig reads. It keeps what is posted (games, devices, startups,
 * statistics, user profiles) and answers from that. Answers are JSON objects with "code" 0 on
 * success, else "code" and "msg". Each endpoint is a path under the base url ("2/game/..."); a
 * later part adds its own with {@link #endpoint}.
 */
public class CommunityServer {
	public static final String BASE_PROPERTY = "elmetia.api.base";
	public static final int NOT_FOUND = 404;
	public static final int USER_NOT_FOUND = 150104;

	/** Answers one call: the params (query, form or multipart fields) and what was posted before. */
	public interface Endpoint {
		JSONObject answer(Map<String, String> params, CommunityServer server) throws Exception;
	}

	/** The chat service: its endpoints and socket. */
	public ChatServer chat;
	final HttpServer http;
	final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	/** Every call received, "path?params", in order. */
	public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Named tables of stored records: table -> key -> record. */
	final Map<String, Map<String, JSONObject>> tables = new ConcurrentHashMap<String, Map<String, JSONObject>>();
	/** The storage that images and videos are uploaded to. */
	public final MediaServer media;
	/** The sign-in service: accounts, sessions, SMS codes. */
	public final LoginServer login;
	/** The user, message and user-search endpoints of the profile pages. */
	public final ProfileServer profiles;
	public final TopicServer topics;
	/** The ad, tagging and analytics services. */
	public final AdServer ads;

	CommunityServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		addCoreEndpoints();
		media = MediaServer.addTo(this);
		login = LoginServer.addTo(this);
		profiles = ProfileServer.addTo(this);
		topics = TopicServer.addTo(this);
		ads = AdServer.addTo(this);
	}

	/** Starts a server and points the SDK's api base url at it. */
	public static CommunityServer start() throws IOException {
		CommunityServer s = new CommunityServer();
		s.http.start();
		System.setProperty(BASE_PROPERTY, s.baseUrl());
		s.media.started();
		s.ads.started();
		return s;
	}

	public void stop() {
		http.stop(0);
		media.stopped();
		ads.stopped();
		// the api base stays pointed at this machine: a late call of the SDK finds no server, not the real one
		chat.stop();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void endpoint(String path, Endpoint e) {
		endpoints.put(path, e);
	}

	/** The stored record under table/key, or null. */
	public synchronized JSONObject get(String table, String key) {
		Map<String, JSONObject> t = tables.get(table);
		return t == null ? null : t.get(key);
	}

	public synchronized void put(String table, String key, JSONObject record) {
		Map<String, JSONObject> t = tables.get(table);
		if (t == null) tables.put(table, t = new LinkedHashMap<String, JSONObject>());
		t.put(key, record);
	}

	public synchronized List<JSONObject> all(String table) {
		Map<String, JSONObject> t = tables.get(table);
		return t == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(t.values());
	}

	public static JSONObject ok() {
		return error(0, null);
	}

	public static JSONObject error(int code, String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", code);
			if (msg != null) o.put("msg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** The game of the call's app key (param "game_key"), registered on its first call. */
	public synchronized JSONObject game(Map<String, String> p) throws Exception {
		String key = p.containsKey("game_key") ? p.get("game_key") : "";
		JSONObject g = get("games", key);
		if (g == null) {
			g = new JSONObject().put("game_key", key).put("game_id", all("games").size() + 1).put("enabled", true)
					.put("online_count", 1).put("server_address", baseUrl());
			put("games", key, g);
		}
		return g;
	}

	void addCoreEndpoints() {
		// base info: the game's settings as stored
		endpoint("2/game/general/baseinfo", (p, s) -> {
			JSONObject g = s.game(p);
			JSONObject o = ok();
			for (java.util.Iterator<String> it = g.keys(); it.hasNext();) {
				String k = it.next();
				o.put(k, g.get(k));
			}
			return o;
		});
		// startup: counts the starts of each device
		endpoint("2/game/startup/upload", (p, s) -> {
			String device = p.containsKey("device_id") ? p.get("device_id") : "";
			JSONObject d = s.get("startups", device);
			int n = d == null ? 1 : d.getInt("count") + 1;
			s.put("startups", device, new JSONObject().put("device_id", device).put("count", n));
			return ok().put("count", n);
		});
		// statistics: kept per game and version
		endpoint("2/game/statistics/upload", (p, s) -> {
			if (!p.containsKey("data")) return error(400, "data missing");
			s.put("statistics", p.get("game_id") + "/" + p.get("app_version"), new JSONObject(p));
			return ok();
		});
		// user profile: the stored user, or an error
		endpoint("2/user/account/profile", (p, s) -> {
			JSONObject u = s.get("users", String.valueOf(p.get("user_id")));
			if (u == null) return error(USER_NOT_FOUND, "no such user");
			JSONObject o = ok();
			for (java.util.Iterator<String> it = u.keys(); it.hasNext();) {
				String k = it.next();
				o.put(k, u.get(k));
			}
			return o;
		});
		try {
			chat = ChatServer.addTo(this);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	void handle(HttpExchange x) throws IOException {
		int status = 200;
		byte[] out;
		try {
			String path = x.getRequestURI().getPath().substring(1);
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseForm(x.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(x.getRequestBody());
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
			} else if (body.length > 0) {
				parseForm(new String(body, "UTF-8"), p);
			}
			calls.add(path + "?" + p);
			Endpoint e = endpoints.get(path);
			JSONObject answer;
			if (e == null) {
				status = 404;
				answer = error(NOT_FOUND, "no endpoint " + path);
			} else {
				answer = e.answer(p, this);
			}
			out = answer.toString().getBytes("UTF-8");
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes("UTF-8");
		}
		x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(status, out.length);
		OutputStream os = x.getResponseBody();
		os.write(out);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void parseForm(String q, Map<String, String> p) throws IOException {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i < 0) continue;
			p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** Text fields of a multipart body; file parts are kept as ISO-8859-1 text. */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> p) throws IOException {
		String s = new String(body, "ISO-8859-1");
		for (String part : s.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String h = part.substring(0, head);
			int n = h.indexOf("name=\"");
			if (n < 0) continue;
			String name = h.substring(n + 6, h.indexOf('"', n + 6));
			String value = part.substring(head + 4, part.length() - 2);
			p.put(name, h.contains("filename=") ? value : new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}
}
