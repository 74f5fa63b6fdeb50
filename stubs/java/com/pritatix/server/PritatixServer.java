/*
 * Stand-in for the Pritatix channel server (a sign-in and billing service that can't be had): a
 * small HTTP server on 127.0.0.1 with the two endpoints the channel layer calls (ChannelSdkBase):
 *   POST <base>/login/verify  userId, token, ...  -> the channel login is checked with the channel
 *                                                     (tokenCheck) and the verified userId answered
 *   POST <base>/order/create  amount (fen), ...   -> a new order id (pritatixNo), kept unpaid
 * Answers are JSON {"code": 0 | error, "msg": ..., "content": {...}}.
 */
package com.pritatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import org.json.JSONObject;

public class PritatixServer {

	public static final String BASE = "/pritatix";

	/** Created orders by id: the form they were created with, plus "status" ("unpaid"). */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** Asks the channel whether the token is a live session of the user. */
	private final BiPredicate<String, String> tokenCheck;
	private final AtomicInteger seq = new AtomicInteger();
	private HttpServer server;

	public PritatixServer(BiPredicate<String, String> tokenCheck) {
		this.tokenCheck = tokenCheck;
	}

	/** Serves the endpoints under BASE on the given server (so one server can carry several services). */
	public void attach(HttpServer server) {
		server.createContext(BASE + "/login/verify", ex -> answer(ex, verify(form(ex))));
		server.createContext(BASE + "/order/create", ex -> answer(ex, createOrder(form(ex))));
	}

	/** Starts a server of its own on a free port of 127.0.0.1; returns the base URL for the "pritatix.server" setting. */
	public String start() throws java.io.IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		attach(server);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	JSONObject verify(Map<String, String> form) {
		String userId = form.get("userId");
		String token = form.get("token");
		if (userId == null || userId.isEmpty() || token == null || token.isEmpty()
				|| !tokenCheck.test(userId, token)) {
			return reply(1001, "login not verified", null);
		}
		Map<String, String> content = new HashMap<>();
		content.put("userId", userId);
		return reply(0, "ok", content);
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
