/*
 * Stand-in for the Pritatix channel server (a sign-in and billing service that can't be had): a
 * small HTTP server on 127.0.0.1 with the two endpoints the channel layer calls (ChannelSdkBase):
 *   POST <base>/login/verify  userId, token, ...  -> the channel login is checked with the channel's
 *                                                     server (a log-in by that session) and the
 *                                                     verified userId answered
 *   POST <base>/order/create  amount (fen), ...   -> a new order id (pritatixNo), kept unpaid
 * Answers are JSON {"code": 0 | error, "msg": ..., "content": {...}}.
 */
package com.pritatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PritatixServer {

	public static final String BASE = "/pritatix";

	/** Created orders by id: the form they were created with, plus "status" ("unpaid"). */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** The dl channel's (Dorrevik) platform server, which knows the sessions. */
	private final String channelServer;
	private final AtomicInteger seq = new AtomicInteger();
	private HttpServer server;

	public PritatixServer(String channelServer) {
		this.channelServer = channelServer;
	}

	/** Starts on 127.0.0.1 (port 0: any free port) and points the channel layer at it (system property pritatix.server). */
	public PritatixServer start(int port) throws java.io.IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE + "/login/verify", ex -> answer(ex, verify(form(ex))));
		server.createContext(BASE + "/order/create", ex -> answer(ex, createOrder(form(ex))));
		server.start();
		System.setProperty("pritatix.server", "http://127.0.0.1:" + server.getAddress().getPort() + BASE);
		return this;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("pritatix.server");
	}

	JSONObject verify(Map<String, String> form) {
		String userId = form.get("userId");
		String token = form.get("token");
		if (userId == null || userId.isEmpty() || token == null || token.isEmpty()
				|| !isSession(userId, token)) {
			return reply(1001, "login not verified", null);
		}
		Map<String, String> content = new HashMap<>();
		content.put("userId", userId);
		return reply(0, "ok", content);
	}

	/** Whether the channel's server takes token as a session of userId: it logs that session in. */
	private boolean isSession(String userId, String token) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(channelServer + "/account/login").openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(("account=" + URLEncoder.encode(userId, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"))
						.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(buf);
			}
			return new JSONObject(buf.toString(StandardCharsets.UTF_8)).optLong("msg_code") == 2000;
		} catch (Exception e) {
			return false;
		}
	}

	JSONObject createOrder(Map<String, String> form) {
		int amount;
		try {
			amount = Integer.parseInt(form.getOrDefault("amount", ""));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			return reply(1002, "bad amount", null);
		}
		String orderNo = "PT" + System.currentTimeMillis() + String.format("%04d", seq.incrementAndGet());
		Map<String, String> order = new HashMap<>(form);
		order.put("status", "unpaid");
		orders.put(orderNo, order);
		Map<String, String> content = new HashMap<>();
		content.put("pritatixNo", orderNo);
		content.put("amount", String.valueOf(amount));
		return reply(0, "ok", content);
	}

	private static JSONObject reply(int code, String msg, Map<String, String> content) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", code);
			o.put("msg", msg);
			if (content != null) {
				o.put("content", new JSONObject(content));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : buf.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, JSONObject body) throws java.io.IOException {
		byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
