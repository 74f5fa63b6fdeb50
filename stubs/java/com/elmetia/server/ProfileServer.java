package com.elmetia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the community server replacement (CommunityServer registers it after the sign-in service,
 * LoginServer, whose users, sessions and passwords it shares): the user, message and user-search
 * endpoints of the profile pages. It keeps follows ("follows", "from>to"), likes given to a user's
 * content ("likes"), favourite topics ("favorites"), game messages ("messages", by msg_id, each with
 * its reward items and the user it is for), deep links ("deeplinks") and influence notes
 * ("influence_notes"), and answers from them and the users (table "users", with the keys the SDK's
 * UserInfo2 reads). The caller is the user of the session whose token comes as "user_token". Profile
 * changes go through the sign-in service's modify_profile, and the banner and block-chat setting are
 * kept on top. A reward is signed as the SDK checks it:
 * MD5(MD5(game secret) + msg_id + "type%3Dvalue" pairs joined by "%26"), the secret being the
 * game's "secret" (games table).
 */
public class ProfileServer {
	public static final int NO_REWARD = 150120;

	final CommunityServer server;

	ProfileServer(CommunityServer server) {
		this.server = server;
	}

	static ProfileServer addTo(CommunityServer s) {
		ProfileServer p = new ProfileServer(s);
		p.addEndpoints();
		return p;
	}

	/**
	 * Stores a user (a copy of the given record) and, when it has a "token", a session for it; a
	 * test's own call, as a sign-up would.
	 */
	public JSONObject addUser(JSONObject user) throws Exception {
		JSONObject u = new JSONObject(user.toString());
		String id = u.getString("user_id");
		if (u.has("token")) server.put("sessions", u.getString("token"), new JSONObject().put("user_id", id));
		u.remove("token");
		server.put("users", id, u);
		return u;
	}

	/**
	 * Posts a game message for a user, with its alert level (0 strong notice, 1 pop-up in game, 3
	 * interstitial) and reward items ({type_id, value, name}).
	 */
	public JSONObject postMessage(String userId, int alertLevel, String title, String content, JSONArray rewards) throws Exception {
		String id = String.valueOf(server.all("messages").size() + 1);
		JSONObject m = new JSONObject().put("msg_id", id).put("user_id", userId).put("title", title)
				.put("content", content).put("type", "inbox").put("alert_level", alertLevel).put("create_time", System.currentTimeMillis() / 1000)
				.put("rewards", rewards == null ? new JSONArray() : rewards).put("claimed", false);
		server.put("messages", id, m);
		return m;
	}

	JSONObject caller(Map<String, String> p) {
		String token = p.get("user_token");
		JSONObject session = token == null || token.isEmpty() ? null : server.get("sessions", token);
		return session == null ? null : server.get("users", session.optString("user_id"));
	}

	static JSONObject notLoggedIn() {
		return CommunityServer.error(LoginServer.NOT_LOGGED_IN, "not logged in");
	}

	boolean follows(String from, String to) {
		return server.get("follows", from + ">" + to) != null;
	}

	List<String> followIds(String userId, boolean following) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject f : server.all("follows")) {
			if (following && f.optString("from").equals(userId)) ids.add(f.optString("to"));
			if (!following && f.optString("to").equals(userId)) ids.add(f.optString("from"));
		}
		return ids;
	}

	/** The user as the caller sees it: without secrets, with counts and follow state. */
	JSONObject view(JSONObject u, JSONObject me) throws Exception {
		JSONObject o = new JSONObject(u.toString());
		String id = u.getString("user_id");
		o.put("password_set", server.get("passwords", id) != null ? 1 : 0);
		o.put("following_count", followIds(id, true).size()).put("follower_count", followIds(id, false).size());
		int favorites = 0;
		for (JSONObject f : server.all("favorites")) if (f.optString("user_id").equals(id)) favorites++;
		o.put("favorite_count", favorites);
		int likes = 0;
		for (JSONObject l : server.all("likes")) if (l.optString("owner_id").equals(id)) likes++;
		o.put("like_count", likes);
		int topics = 0, replies = 0;
		for (JSONObject t : server.all("topics")) if (t.optString("user_id").equals(id) && !t.optBoolean("deleted")) topics++;
		for (JSONObject r : server.all("replies")) if (r.optString("user_id").equals(id) && !r.optBoolean("deleted")) replies++;
		o.put("topic_count", topics).put("reply_count", replies);
		// the influence shown on the profile: the all-time points
		long points = u.has("all_time_influence") ? u.getJSONObject("all_time_influence").optLong("points") : 0;
		o.put("influence", new JSONObject().put("points", points).put("value", points));
		if (me != null) {
			o.put("followed", follows(me.getString("user_id"), id)).put("followed_by", follows(id, me.getString("user_id")));
		}
		return o;
	}

	JSONObject page(String key, List<JSONObject> all, Map<String, String> p) throws Exception {
		int cursor = p.containsKey("cursor") ? Integer.parseInt(p.get("cursor")) : 0;
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20;
		JSONArray a = new JSONArray();
		for (int i = cursor; i < all.size() && i < cursor + count; i++) a.put(all.get(i));
		boolean more = cursor + count < all.size();
		return CommunityServer.ok().put(key, a).put("total", all.size()).put("next_cursor", more ? cursor + count : 0)
				.put("ended", more ? 0 : 1);
	}

	List<JSONObject> users(List<String> ids, JSONObject me) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (String id : ids) {
			JSONObject u = server.get("users", id);
			if (u != null) l.add(view(u, me));
		}
		return l;
	}

	/** A success answer carrying the record's keys. */
	static JSONObject answer(JSONObject record) throws Exception {
		JSONObject o = CommunityServer.ok();
		for (java.util.Iterator<String> it = record.keys(); it.hasNext();) {
			String k = it.next();
			o.put(k, record.get(k));
		}
		return o;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder b = new StringBuilder();
		for (byte x : d) b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}

	/** A ranking by "all_time_influence" or "today_influence" points, with the caller's own place. */
	JSONObject ranking(final String key, Map<String, String> p) throws Exception {
		JSONObject me = caller(p);
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject u : server.all("users")) if (u.has(key)) all.add(u);
		Collections.sort(all, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optJSONObject(key).optLong("points"), a.optJSONObject(key).optLong("points"));
			}
		});
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 50;
		JSONArray list = new JSONArray();
		// "total": the ranking's points together (the page gives the caller's share of them)
		long total = 0;
		for (JSONObject u : all) total += u.getJSONObject(key).optLong("points");
		JSONObject o = CommunityServer.ok().put("total", total).put("rank", 0).put("points", 0);
		for (int i = 0; i < all.size(); i++) {
			JSONObject u = all.get(i);
			long points = u.getJSONObject(key).optLong("points");
			if (i < count) {
				JSONObject v = view(u, me);
				v.put("influence", new JSONObject().put("points", points).put("value", points).put("rank", i + 1));
				list.put(v);
			}
			if (me != null && me.getString("user_id").equals(u.getString("user_id"))) {
				o.put("rank", i + 1).put("points", points);
			}
		}
		return o.put("users", list);
	}

	void addEndpoints() {
		CommunityServer s = server;
		// profile, with counts and the caller's follow state
		s.endpoint("2/user/account/profile", (p, x) -> {
			JSONObject u = x.get("users", String.valueOf(p.get("user_id")));
			if (u == null) return CommunityServer.error(CommunityServer.USER_NOT_FOUND, "no such user");
			JSONObject me = caller(p);
			JSONObject o = answer(view(u, me));
			return me == u ? o.put("token", p.get("user_token")) : o;
		});
		s.endpoint("2/user/profile/by_ids", (p, x) -> {
			List<String> ids = new ArrayList<String>();
			for (String id : String.valueOf(p.get("ids")).split(",")) if (!id.isEmpty()) ids.add(id);
			return page("users", users(ids, caller(p)), p);
		});
		// profile changes: the sign-in service's, then the banner and the block-chat setting
		final CommunityServer.Endpoint signIn = s.endpoints.get("2/game/user/modify_profile");
		s.endpoint("2/game/user/modify_profile", (p, x) -> {
			JSONObject a = signIn.answer(p, x);
			if (a.optInt("code") != 0) return a;
			JSONObject me = caller(p);
			if (p.containsKey("chat_permissions")) me.put("block_chat", Integer.parseInt(p.get("chat_permissions")));
			if (p.containsKey("headdata")) me.put("avatar_url", store(me, "avatar", p.get("headdata")));
			if (p.containsKey("banner")) me.put("banner_url", store(me, "banner", p.get("banner")));
			return answer(view(me, me)).put("token", p.get("user_token"));
		});
		s.endpoint("2/account/rename", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			String name = p.get("newusername");
			if (name == null || name.isEmpty()) return CommunityServer.error(LoginServer.BAD_PARAMS, "newusername needed");
			JSONObject taken = x.get("logins", "name:" + name);
			if (taken != null && !taken.optString("user_id").equals(me.getString("user_id"))) {
				return CommunityServer.error(LoginServer.ACCOUNT_EXISTS, "username taken");
			}
			x.put("logins", "name:" + name, new JSONObject().put("user_id", me.getString("user_id")));
			me.put("username", name).put("username_state", 1);
			return answer(view(me, me));
		});
		s.endpoint("2/user/account/resetpwd", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			JSONObject pw = x.get("passwords", me.getString("user_id"));
			if (pw != null && !pw.optString("password").equals(p.get("password"))) {
				return CommunityServer.error(LoginServer.WRONG_PASSWORD, "wrong password");
			}
			x.put("passwords", me.getString("user_id"), new JSONObject().put("password", p.get("newpassword")));
			return CommunityServer.ok();
		});
		// follows
		s.endpoint("3/user/follow/add", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			String to = p.get("target_user_id");
			if (x.get("users", to) == null) return CommunityServer.error(CommunityServer.USER_NOT_FOUND, "no such user");
			String from = me.getString("user_id");
			x.put("follows", from + ">" + to, new JSONObject().put("from", from).put("to", to));
			return CommunityServer.ok();
		});
		s.endpoint("3/user/follow/remove", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			synchronized (x) {
				Map<String, JSONObject> t = x.tables.get("follows");
				if (t != null) t.remove(me.getString("user_id") + ">" + p.get("target_user_id"));
			}
			return CommunityServer.ok();
		});
		s.endpoint("3/user/follow/ids", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			return CommunityServer.ok().put("follow_ids", new JSONArray(followIds(me.getString("user_id"), true)));
		});
		s.endpoint("3/user/list/follow", (p, x) -> page("users", users(followIds(p.get("user_id"), true), caller(p)), p));
		s.endpoint("3/user/list/follower", (p, x) -> page("users", users(followIds(p.get("user_id"), false), caller(p)), p));
		// users the caller doesn't follow yet, most followed first
		s.endpoint("3/user/follow/recommended", (p, x) -> {
			JSONObject me = caller(p);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject u : x.all("users")) {
				String id = u.getString("user_id");
				if (me != null && (id.equals(me.getString("user_id")) || follows(me.getString("user_id"), id))) continue;
				l.add(view(u, me));
			}
			Collections.sort(l, (a, b) -> b.optInt("follower_count") - a.optInt("follower_count"));
			return page("users", l, p);
		});
		// likes given to the user's topics and replies: the liker with what was liked
		s.endpoint("3/user/liker/list", (p, x) -> {
			JSONObject me = caller(p);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject like : x.all("likes")) {
				if (!like.optString("owner_id").equals(p.get("user_id"))) continue;
				JSONObject liker = x.get("users", like.optString("liker_id"));
				if (liker == null) continue;
				JSONObject v = view(liker, me).put("create_time", like.optLong("create_time"));
				if (like.has("original")) v.put("original", like.get("original"));
				if (like.has("reference")) v.put("reference", like.get("reference"));
				l.add(v);
			}
			return page("likers", l, p);
		});
		s.endpoint("2/user/topicfavorite/list", (p, x) -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject f : x.all("favorites")) {
				if (f.optString("user_id").equals(p.get("user_id"))) l.add(f.getJSONObject("topic"));
			}
			return page("topics", l, p);
		});
		s.endpoint("3/user/influence/all", (p, x) -> ranking("all_time_influence", p));
		s.endpoint("3/user/influence/today", (p, x) -> ranking("today_influence", p));
		s.endpoint("3/assets/influencenote", (p, x) -> page("texts", x.all("influence_notes"), p));
		s.endpoint("3/game/user/search", (p, x) -> {
			JSONObject me = caller(p);
			String k = String.valueOf(p.get("keyword")).toLowerCase();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject u : x.all("users")) {
				if (u.optString("nickname").toLowerCase().contains(k) || u.optString("username").toLowerCase().contains(k)) {
					l.add(view(u, me));
				}
			}
			return page("users", l, p);
		});
		// game messages: the caller's newer than last_msg_id (the SDK reads them under the key ""); a share's reward is claimed where it was shared
		s.endpoint("2/game/msgbox/latest", (p, x) -> {
			JSONObject me = caller(p);
			int last = p.containsKey("last_msg_id") ? Integer.parseInt(p.get("last_msg_id")) : 0;
			JSONArray a = new JSONArray();
			int newest = last;
			for (JSONObject m : x.all("messages")) {
				int id = Integer.parseInt(m.getString("msg_id"));
				if (id <= last || m.has("share") || me == null || !m.optString("user_id").equals(me.getString("user_id"))) continue;
				a.put(m);
				newest = Math.max(newest, id);
			}
			return CommunityServer.ok().put("", a).put("last_msg_id", String.valueOf(newest));
		});
		s.endpoint("2/game/msgbox/click", (p, x) -> {
			JSONObject m = x.get("messages", String.valueOf(p.get("msg_id")));
			if (m == null) return CommunityServer.error(CommunityServer.NOT_FOUND, "no such message");
			m.put("clicked", 1);
			return CommunityServer.ok();
		});
		s.endpoint("2/game/rewards/request", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			JSONObject m = x.get("messages", String.valueOf(p.get("msg_id")));
			if (m == null || !m.optString("user_id").equals(me.getString("user_id")) || m.optBoolean("claimed")) {
				return CommunityServer.error(NO_REWARD, "no reward to claim");
			}
			m.put("claimed", true);
			JSONArray items = m.getJSONArray("rewards");
			StringBuilder pairs = new StringBuilder();
			for (int i = 0; i < items.length(); i++) {
				JSONObject r = items.getJSONObject(i);
				pairs.append(i == 0 ? "" : "%26").append(r.optString("type_id")).append("%3D").append(r.optLong("value"));
			}
			String secret = x.game(p).optString("secret");
			String signature = md5(md5(secret) + m.getString("msg_id") + pairs);
			return CommunityServer.ok().put("msg_id", m.getString("msg_id")).put("contents", items).put("signature", signature);
		});
		// the state poll answers as the latest messages do, newer than the id it sends as store_data
		final CommunityServer.Endpoint latest = s.endpoints.get("2/game/msgbox/latest");
		s.endpoint("3/query/state/messages", (p, x) -> {
			Map<String, String> q = new java.util.HashMap<String, String>(p);
			q.remove("last_msg_id");
			if (p.containsKey("store_data")) q.put("last_msg_id", p.get("store_data"));
			return latest.answer(q, x);
		});
		s.endpoint("3/game/deeplink/request", (p, x) -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (String id : String.valueOf(p.get("link_ids")).split(",")) {
				JSONObject d = x.get("deeplinks", id);
				if (d != null) l.add(d);
			}
			return page("deeplinks", l, p);
		});
	}

	/** Keeps an uploaded image in the media storage and gives its url. */
	String store(JSONObject me, String kind, String data) throws Exception {
		String key = kind + "/" + me.getString("user_id") + "/" + System.nanoTime();
		server.media.files.put(key, new MediaServer.StoredFile(data.getBytes("ISO-8859-1"), "image/png", kind));
		return server.media.fileUrl(key);
	}
}
