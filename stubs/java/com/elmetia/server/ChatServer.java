package com.elmetia.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the community's chat service, a part of the community server replacement
 * (CommunityServer registers it). HTTP calls under "2/chat/": connect info ("ws/": the socket's
 * address), image upload ("upload_img/": the image's url, served back at "chatimg/ID", and its
 * size), block list ("user/blist", "user/blist/modify"), reports ("report/create"), messages by ids
 * ("msg/byIds") and the latest conversations ("user/latest"); and several users' profiles
 * ("2/user/profile/by_ids") unless the server has that call already. The socket (127.0.0.1, port chosen at start) speaks JSON lines:
 * "login" (user_id of a user the server holds, uid = that user's token when it has one), "send"
 * (to, type, content, lid; answered with the message id or an error code: 805 when the receiver
 * has blocked the sender), "heartbeat" and "logout"; a stored message reaches its receiver as
 * "msg" at once when online, else at the receiver's next login.
 */
public class ChatServer {
	public static final int BLOCKED = 805;
	public static final int NOT_LOGGED_IN = 401;

	final CommunityServer server;
	final ServerSocket socket;
	/** Logged-in connections by user id. */
	final Map<String, Connection> online = new ConcurrentHashMap<String, Connection>();
	/** Messages not yet delivered, by receiver. */
	final Map<String, List<JSONObject>> pending = new ConcurrentHashMap<String, List<JSONObject>>();
	/** Uploaded images by id. */
	final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	int lastId;

	ChatServer(CommunityServer server) throws IOException {
		this.server = server;
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "ChatServer");
		t.setDaemon(true);
		t.start();
	}

	/** Adds the chat endpoints and the socket to the server. */
	static ChatServer addTo(CommunityServer server) throws IOException {
		final ChatServer c = new ChatServer(server);
		server.http.createContext("/chatimg/", c::image);
		server.endpoint("2/chat/ws/", (p, s) -> ok().put("data", new JSONObject().put("address", c.address())
				.put("enabled", 1).put("poll_interval", 10)));
		server.endpoint("2/chat/upload_img/", (p, s) -> {
			if (!p.containsKey("images0")) return CommunityServer.error(400, "no image");
			String id = String.valueOf(c.nextId());
			byte[] data = p.get("images0").getBytes("ISO-8859-1");
			java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
			if (image == null) return CommunityServer.error(400, "not an image");
			c.images.put(id, data);
			return ok().put("data", new JSONObject().put("url", s.baseUrl() + "chatimg/" + id)
					.put("width", image.getWidth()).put("height", image.getHeight()));
		});
		server.endpoint("2/chat/user/blist", (p, s) -> c.blockList(p.get("user_id")));
		server.endpoint("2/chat/user/blist/modify", (p, s) -> {
			String user = p.get("user_id");
			if (user == null || user.isEmpty()) return CommunityServer.error(NOT_LOGGED_IN, "no user");
			Set<String> ids = c.blocked(user);
			if (p.containsKey("add_uids")) ids.addAll(split(p.get("add_uids")));
			if (p.containsKey("rm_uids")) ids.removeAll(split(p.get("rm_uids")));
			s.put("chat_blocklists", user, new JSONObject().put("uids", String.join(",", ids))
					.put("blist_time", System.currentTimeMillis()));
			return c.blockList(user);
		});
		server.endpoint("2/chat/report/create", (p, s) -> {
			if (!p.containsKey("reported_uid")) return CommunityServer.error(400, "nobody reported");
			s.put("chat_reports", String.valueOf(c.nextId()), new JSONObject(p));
			return ok();
		});
		server.endpoint("2/chat/msg/byIds", (p, s) -> {
			JSONArray list = new JSONArray();
			for (String id : split(p.get("mids"))) {
				JSONObject m = s.get("chat_messages", id);
				if (m != null && c.concerns(m, p.get("user_id"))) list.put(m);
			}
			return ok().put("data", list);
		});
		server.endpoint("2/chat/user/latest", (p, s) -> {
			String user = p.get("user_id");
			Map<String, JSONObject> latest = new java.util.LinkedHashMap<String, JSONObject>();
			for (JSONObject m : s.all("chat_messages")) {
				if (!c.concerns(m, user)) continue;
				String peer = user.equals(m.getString("sender_id")) ? m.getString("receiver_id") : m.getString("sender_id");
				latest.remove(peer);
				latest.put(peer, m);
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONObject> e : latest.entrySet()) {
				list.put(new JSONObject().put("user_id", e.getKey()).put("message", e.getValue()));
			}
			return ok().put("data", list);
		});
		// several users' profiles, as the chat's lists ask for them (the users the server holds)
		if (!server.endpoints.containsKey("2/user/profile/by_ids")) {
			server.endpoint("2/user/profile/by_ids", (p, s) -> {
				JSONArray users = new JSONArray();
				for (String id : split(p.get("ids"))) {
					JSONObject u = s.get("users", id);
					if (u != null) users.put(u);
				}
				return ok().put("users", users).put("total", users.length());
			});
		}
		return c;
	}

	public String address() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	void stop() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		for (Connection c : online.values()) c.close();
	}

	synchronized int nextId() {
		return ++lastId;
	}

	static JSONObject ok() {
		return CommunityServer.ok();
	}

	static List<String> split(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) list.add(id.trim());
			}
		}
		return list;
	}

	boolean concerns(JSONObject m, String user) {
		return user != null && (user.equals(m.optString("sender_id")) || user.equals(m.optString("receiver_id")));
	}

	Set<String> blocked(String user) {
		JSONObject b = server.get("chat_blocklists", user);
		return new LinkedHashSet<String>(split(b == null ? null : b.optString("uids")));
	}

	JSONObject blockList(String user) throws Exception {
		JSONObject b = server.get("chat_blocklists", String.valueOf(user));
		return ok().put("uids", b == null ? "" : b.getString("uids")).put("blist_time", b == null ? 0 : b.getLong("blist_time"));
	}

	void image(HttpExchange x) throws IOException {
		String id = x.getRequestURI().getPath().substring("/chatimg/".length());
		byte[] data = images.get(id);
		if (data == null) {
			x.sendResponseHeaders(404, -1);
		} else {
			x.getResponseHeaders().add("Content-Type", "image/jpeg");
			x.sendResponseHeaders(200, data.length);
			OutputStream os = x.getResponseBody();
			os.write(data);
			os.close();
		}
		x.close();
	}

	void accept() {
		while (!socket.isClosed()) {
			try {
				final Connection c = new Connection(socket.accept());
				Thread t = new Thread(c::run, "ChatServer connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One client's socket. */
	class Connection {
		final Socket s;
		String user;

		Connection(Socket s) {
			this.s = s;
		}

		void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.trim().isEmpty()) answer(new JSONObject(line));
				}
			} catch (Exception e) {
			}
			close();
		}

		void answer(JSONObject in) throws Exception {
			String cmd = in.optString("cmd");
			JSONObject out = new JSONObject().put("cmd", cmd);
			if ("login".equals(cmd)) {
				String id = in.optString("user_id");
				JSONObject u = server.get("users", id);
				String token = u == null ? null : u.optString("token", null);
				if (u == null || token != null && !token.equals(in.optString("uid"))) {
					write(out.put("code", NOT_LOGGED_IN).put("err", "unknown user"));
					return;
				}
				user = id;
				Connection before = online.put(id, this);
				if (before != null && before != this) before.close();
				write(out.put("code", 0).put("heartbeat", 30));
				List<JSONObject> waiting = pending.remove(id);
				if (waiting != null) {
					for (JSONObject m : waiting) write(new JSONObject(m.toString()).put("cmd", "msg"));
				}
			} else if (user == null) {
				write(out.put("code", NOT_LOGGED_IN).put("lid", in.opt("lid")));
			} else if ("send".equals(cmd)) {
				String to = in.optString("to");
				out.put("lid", in.opt("lid"));
				if (blocked(to).contains(user)) {
					write(out.put("code", BLOCKED).put("err", "blocked"));
					return;
				}
				String id = String.valueOf(nextId());
				JSONObject m = new JSONObject().put("id", id).put("sender_id", user).put("receiver_id", to)
						.put("time", System.currentTimeMillis()).put("type", in.optInt("type")).put("content", in.opt("content"));
				server.put("chat_messages", id, m);
				write(out.put("code", 0).put("id", id).put("time", m.getLong("time")));
				Connection receiver = online.get(to);
				if (receiver != null) {
					receiver.write(new JSONObject(m.toString()).put("cmd", "msg"));
				} else {
					pending.computeIfAbsent(to, k -> new ArrayList<JSONObject>()).add(m);
				}
			} else if ("heartbeat".equals(cmd)) {
				write(out.put("code", 0));
			} else if ("logout".equals(cmd)) {
				close();
			}
		}

		synchronized void write(JSONObject o) {
			try {
				OutputStream os = s.getOutputStream();
				os.write((o.toString() + "\n").getBytes("UTF-8"));
				os.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			if (user != null) online.remove(user, this);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
