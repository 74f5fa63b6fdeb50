/*
 * Serves CommunityServer's topic endpoints from its in-memory JSON tables: each handler reads the
 * caller from the request params through ProfileServer, reads or writes records keyed by string
 * ids, and answers through page, which turns pageindex/pagesize into cursor/count. New topics,
 * replies, notifications, collections and reports take the table's current size plus one as their
 * id. Topic and notification lists are reversed from the order server.all gives. view recounts
 * likes, favourites and replies by scanning those tables on every call. Topics and replies are
 * removed only by setting a deleted flag.
 */
package com.elmetia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the community server replacement (CommunityServer registers it): the topic endpoints of
 * the community pages (home, topic lists, detail, replies, votes, likes, favourites, search,
 * collections, moderation, reports, reply notifications). It keeps topics ("topics", by topic_id,
 * with the keys the SDK's TopicInfo reads, the author's user_id, the options of a vote and the
 * rewards of a share campaign), replies
 * ("replies", by reply_id), likes ("likes", as ProfileServer counts them; "reply_likes"), favourites
 * ("favorites", as ProfileServer lists them), votes ("votes", "topic>user"), collections
 * ("collections", by collection_id, with the ids of their topics), reports ("reports"), searches
 * ("searches", the hot keywords are the most searched) and reply notifications ("notifications"),
 * and answers lists from them, newest first. The caller is the user of the "user_token" param
 * (ProfileServer's users); writing needs one. Pictures posted with a topic or reply are stored in
 * the media storage and named by their url.
 */
public class TopicServer {
	public static final int NO_SUCH_TOPIC = 150201;

	final CommunityServer server;

	TopicServer(CommunityServer server) {
		this.server = server;
	}

	static TopicServer addTo(CommunityServer s) {
		TopicServer t = new TopicServer(s);
		t.addEndpoints();
		return t;
	}

	/** Stores a topic of the user (as posting one would; for a test's fixtures). */
	public JSONObject addTopic(String userId, String title, String content) throws Exception {
		Map<String, String> p = new java.util.HashMap<String, String>();
		p.put("title", title);
		p.put("content", content);
		return newTopic(server.get("users", userId), p, 0);
	}

	/** Stores a reply of the user to the topic (for a test's fixtures), and tells the topic's author. */
	public JSONObject addReply(String userId, long topicId, String content) throws Exception {
		Map<String, String> p = new java.util.HashMap<String, String>();
		p.put("content", content);
		return newReply(server.get("users", userId), server.get("topics", String.valueOf(topicId)), p);
	}

	JSONObject newReply(JSONObject me, JSONObject t, Map<String, String> p) throws Exception {
		String id = String.valueOf(server.all("replies").size() + 1);
		JSONObject r = new JSONObject().put("reply_id", id).put("topic_id", t.getString("topic_id"))
				.put("user_id", me.getString("user_id")).put("content", p.containsKey("content") ? p.get("content") : "")
				.put("create_time", System.currentTimeMillis() / 1000).put("images", images(p, "reply-" + id));
		server.put("replies", id, r);
		if (!t.optString("user_id").equals(me.getString("user_id"))) {
			String n = String.valueOf(server.all("notifications").size() + 1);
			server.put("notifications", n, new JSONObject().put("notification_id", n).put("user_id", t.optString("user_id"))
					.put("from_id", me.getString("user_id")).put("type", 0).put("reply_id", id));
		}
		return r;
	}

	/** Stores a collection of the given topics (as the game's staff makes one). */
	public JSONObject addCollection(String title, String content, long... topicIds) throws Exception {
		String id = String.valueOf(server.all("collections").size() + 1);
		JSONArray ids = new JSONArray();
		for (long t : topicIds) ids.put(t);
		JSONObject c = new JSONObject().put("collection_id", id).put("title", title).put("content", content)
				.put("topic_ids", ids).put("view_count", 0).put("like_count", 0);
		server.put("collections", id, c);
		return c;
	}

	/** Gives a user moderation rights (admin level, which the user's record carries, and the actions allowed). */
	public void setModerator(String userId, int level, String... permissions) throws Exception {
		server.get("users", userId).put("admin_level", level);
		server.put("moderators", userId, new JSONObject().put("admin_level", level).put("permissions", new JSONArray(permissions)));
	}

	/** Makes the topic a vote over the given topics (mode 1 one choice, 2 several). */
	public void addVote(long topicId, int mode, long... optionTopicIds) throws Exception {
		JSONObject t = server.get("topics", String.valueOf(topicId));
		JSONArray a = new JSONArray();
		for (long id : optionTopicIds) {
			a.put(new JSONObject().put("id", id).put("text", server.get("topics", String.valueOf(id)).optString("title")).put("count", 0));
		}
		t.put("type", 1).put("view_type", 1).put("vote", new JSONObject().put("mode", mode).put("ended", false).put("remaining_time", 86400).put("options", a));
	}

	JSONObject caller(Map<String, String> p) {
		return server.profiles.caller(p);
	}

	static JSONObject notLoggedIn() {
		return ProfileServer.notLoggedIn();
	}

	static long num(Map<String, String> p, String key, long def) {
		try {
			return Long.parseLong(p.get(key));
		} catch (Exception e) {
			return def;
		}
	}

	JSONObject topic(Map<String, String> p) {
		return server.get("topics", String.valueOf(num(p, "topic_id", -1)));
	}

	/** The topic as the caller sees it: its author, whether the caller liked, favoured or voted. */
	JSONObject view(JSONObject t, JSONObject me) throws Exception {
		JSONObject o = new JSONObject(t.toString());
		String id = t.getString("topic_id");
		JSONObject author = server.get("users", t.optString("user_id"));
		if (author != null) o.put("author", server.profiles.view(author, me));
		int likes = 0, favorites = 0, replies = 0;
		for (JSONObject l : server.all("likes")) if (id.equals(l.optString("topic_id")) && !l.has("reply_id")) likes++;
		for (JSONObject f : server.all("favorites")) if (id.equals(f.optString("topic_id"))) favorites++;
		for (JSONObject r : server.all("replies")) if (id.equals(r.optString("topic_id")) && !r.optBoolean("deleted")) replies++;
		o.put("like_count", likes).put("favorite_count", favorites).put("reply_count", replies);
		if (me != null) {
			String uid = me.getString("user_id");
			o.put("liked", server.get("likes", uid + ">topic:" + id) != null);
			o.put("favorited", server.get("favorites", uid + ">" + id) != null);
		}
		JSONObject vote = o.optJSONObject("vote");
		if (vote != null) {
			JSONArray topics = new JSONArray();
			JSONArray opts = vote.getJSONArray("options");
			for (int i = 0; i < opts.length(); i++) {
				JSONObject c = server.get("topics", String.valueOf(opts.getJSONObject(i).getLong("id")));
				if (c != null && !c.optBoolean("deleted")) topics.put(new JSONObject(c.toString()));
			}
			vote.put("topics", topics);
			JSONObject mine = me == null ? null : server.get("votes", id + ">" + me.getString("user_id"));
			JSONArray options = vote.getJSONArray("options");
			for (int i = 0; i < options.length(); i++) {
				JSONObject op = options.getJSONObject(i);
				op.put("voted", mine != null && mine.getJSONArray("ids").toString().contains("\"" + (i + 1) + "\""));
			}
		}
		return o;
	}

	JSONObject replyView(JSONObject r, JSONObject me) throws Exception {
		JSONObject o = new JSONObject(r.toString());
		JSONObject author = server.get("users", r.optString("user_id"));
		if (author != null) o.put("author", server.profiles.view(author, me));
		String id = r.getString("reply_id");
		int likes = 0;
		for (JSONObject l : server.all("reply_likes")) if (id.equals(l.optString("reply_id"))) likes++;
		o.put("like_count", likes);
		if (me != null) o.put("liked", server.get("reply_likes", me.getString("user_id") + ">" + id) != null);
		return o;
	}

	/** The live topics, newest first, that pass the filter. */
	List<JSONObject> topics(JSONObject me, Filter f) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : server.all("topics")) {
			if (!t.optBoolean("deleted") && !t.optBoolean("quarantined") && f.keep(t)) l.add(view(t, me));
		}
		Collections.reverse(l);
		return l;
	}

	interface Filter {
		boolean keep(JSONObject t) throws Exception;
	}

	static Filter category(Map<String, String> p) {
		final long c = num(p, "category", 0);
		return t -> c == 0 || t.optLong("category") == c;
	}

	JSONObject page(String key, List<JSONObject> all, Map<String, String> p) throws Exception {
		if (p.containsKey("pageindex")) {
			long size = num(p, "pagesize", 20);
			Map<String, String> q = new java.util.HashMap<String, String>(p);
			q.put("cursor", String.valueOf(num(p, "pageindex", 0) * size));
			q.put("count", String.valueOf(size));
			p = q;
		}
		return server.profiles.page(key, all, p);
	}

	/** Stores the picture fields images0, images1 ... and gives their urls. */
	JSONArray images(Map<String, String> p, String prefix) throws Exception {
		JSONArray urls = new JSONArray();
		for (int i = 0; p.containsKey("images" + i); i++) {
			String key = prefix + "-" + i + ".jpg";
			server.media.put(key, p.get("images" + i).getBytes("ISO-8859-1"), "image/jpeg");
			urls.put(server.media.fileUrl(key));
		}
		return urls;
	}

	JSONObject newTopic(JSONObject me, Map<String, String> p, int type) throws Exception {
		String id = String.valueOf(server.all("topics").size() + 1);
		String content = p.containsKey("content") ? p.get("content") : "";
		JSONObject t = new JSONObject().put("topic_id", id).put("user_id", me.getString("user_id"))
				.put("title", p.containsKey("title") ? p.get("title") : "").put("content", content)
				.put("category", num(p, "category", 0)).put("type", type)
				.put("create_time", System.currentTimeMillis() / 1000).put("images", images(p, "topic-" + id));
		server.put("topics", id, t);
		return t;
	}

	void addEndpoints() {
		CommunityServer s = server;
		// lists
		s.endpoint("3/game/topic/list", (p, x) -> page("topics", topics(caller(p), category(p)), p));
		s.endpoint("3/game/topic/highlight/list", (p, x) -> page("topics",
				topics(caller(p), t -> t.optBoolean("highlighted") && category(p).keep(t)), p));
		s.endpoint("3/game/topic/video/list", (p, x) -> page("topics", topics(caller(p), t -> t.optInt("type") == 2), p));
		s.endpoint("3/game/video/list", (p, x) -> page("videos", topics(caller(p), t -> t.optInt("type") == 2), p));
		s.endpoint("3/user/topic/list", (p, x) -> page("topics",
				topics(caller(p), t -> t.optString("user_id").equals(p.get("user_id"))), p));
		s.endpoint("3/user/follow/topics", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			String uid = me.getString("user_id");
			return page("topics", topics(me, t -> x.get("follows", uid + ">" + t.optString("user_id")) != null), p);
		});
		s.endpoint("2/game/topic/search", (p, x) -> {
			final String k = String.valueOf(p.get("keyword")).toLowerCase();
			if (!k.trim().isEmpty()) {
				JSONObject old = x.get("searches", k);
				x.put("searches", k, new JSONObject().put("keyword", k).put("count", old == null ? 1 : old.getInt("count") + 1));
			}
			return page("topics", topics(caller(p), t -> category(p).keep(t)
					&& (t.optString("title").toLowerCase().contains(k) || t.optString("content").toLowerCase().contains(k))), p);
		});
		s.endpoint("2/game/keyword/hots", (p, x) -> {
			List<JSONObject> l = x.all("searches");
			Collections.sort(l, (a, b) -> b.optInt("count") - a.optInt("count"));
			return page("hots", l, p);
		});
		s.endpoint("2/game/keyword/tips", (p, x) -> {
			String k = String.valueOf(p.get("keyword")).toLowerCase();
			JSONArray tips = new JSONArray();
			for (JSONObject r : x.all("searches")) if (r.getString("keyword").startsWith(k)) tips.put(r);
			return CommunityServer.ok().put("tips", tips).put("keyword", tips.length() > 0 ? tips.getJSONObject(0).getString("keyword") : k);
		});
		s.endpoint("2/game/topic/summaries", (p, x) -> {
			JSONObject me = caller(p);
			JSONArray a = new JSONArray();
			for (String id : String.valueOf(p.get("topic_ids")).split(",")) {
				JSONObject t = x.get("topics", id.trim());
				if (t != null) a.put(view(t, me));
			}
			return CommunityServer.ok().put("summaries", a);
		});
		s.endpoint("2/game/topic/detail", (p, x) -> {
			JSONObject t = topic(p);
			if (t == null || t.optBoolean("deleted")) return CommunityServer.error(NO_SUCH_TOPIC, "no such topic");
			JSONObject o = view(t, caller(p));
			o.put("code", 0);
			return o;
		});
		// writing
		s.endpoint("2/game/topic/create", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			if ((p.getOrDefault("title", "") + p.getOrDefault("content", "")).trim().isEmpty() && !p.containsKey("images0")) {
				return CommunityServer.error(400, "content missing");
			}
			return CommunityServer.ok().put("topic", view(newTopic(me, p, 0), me));
		});
		s.endpoint("2/game/video/create/qiniu", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			JSONObject t = newTopic(me, p, 2).put("pending", true).put("duration", num(p, "duration", 0));
			return CommunityServer.ok().put("id", t.getString("topic_id")).put("token", x.media.issueToken());
		});
		s.endpoint("2/game/video/confirm", (p, x) -> {
			JSONObject t = x.get("topics", String.valueOf(num(p, "video_id", -1)));
			if (t == null) return CommunityServer.error(NO_SUCH_TOPIC, "no such video");
			if (num(p, "confirm", 0) == 1) t.remove("pending");
			else t.put("deleted", true);
			return CommunityServer.ok();
		});
		s.endpoint("2/game/topic/delete", (p, x) -> {
			JSONObject me = caller(p), t = topic(p);
			if (me == null) return notLoggedIn();
			if (t == null || !t.optString("user_id").equals(me.getString("user_id"))) return CommunityServer.error(NO_SUCH_TOPIC, "not your topic");
			t.put("deleted", true);
			return CommunityServer.ok().put("topics", new JSONArray());
		});
		s.endpoint("2/game/topic/like", (p, x) -> like(p, true));
		s.endpoint("2/game/topic/like/delete", (p, x) -> like(p, false));
		s.endpoint("2/game/topic/favorite", (p, x) -> favorite(p, true));
		s.endpoint("2/game/topic/favorite/delete", (p, x) -> favorite(p, false));
		s.endpoint("2/topic/vote", (p, x) -> {
			JSONObject me = caller(p), t = topic(p);
			if (me == null) return notLoggedIn();
			if (t == null || !t.has("vote")) return CommunityServer.error(NO_SUCH_TOPIC, "no such vote");
			String key = t.getString("topic_id") + ">" + me.getString("user_id");
			if (x.get("votes", key) != null) return CommunityServer.error(150202, "already voted");
			JSONArray ids = new JSONArray();
			JSONArray options = t.getJSONObject("vote").getJSONArray("options");
			// the options chosen, by their 1-based positions ("1,3": the first and the third)
			for (String id : String.valueOf(p.get("ids")).split(",")) {
				int i = id.trim().matches("\\d{1,9}") ? Integer.parseInt(id.trim()) - 1 : -1;
				if (i >= 0 && i < options.length()) {
					JSONObject op = options.getJSONObject(i);
					op.put("count", op.getInt("count") + 1);
					ids.put(id.trim());
				}
			}
			if (ids.length() == 0) return CommunityServer.error(400, "no such option");
			x.put("votes", key, new JSONObject().put("ids", ids));
			JSONObject o = view(t, me).getJSONObject("vote");
			o.put("code", 0);
			return o;
		});
		// replies
		s.endpoint("3/topic/reply/list", (p, x) -> {
			JSONObject me = caller(p);
			String id = String.valueOf(num(p, "topic_id", -1));
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject r : x.all("replies")) {
				if (id.equals(r.optString("topic_id")) && !r.optBoolean("deleted")) l.add(replyView(r, me));
			}
			return page("replies", l, p).put("topic_id", id);
		});
		s.endpoint("2/topic/reply/create", (p, x) -> {
			JSONObject me = caller(p), t = topic(p);
			if (me == null) return notLoggedIn();
			if (t == null || t.optBoolean("deleted")) return CommunityServer.error(NO_SUCH_TOPIC, "no such topic");
			if (t.optBoolean("locked")) return CommunityServer.error(150203, "replies locked");
			JSONObject r = newReply(me, t, p);
			JSONArray a = new JSONArray().put(replyView(r, me));
			return CommunityServer.ok().put("replies", a).put("topic_id", t.getString("topic_id"));
		});
		s.endpoint("2/topic/reply/delete", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			JSONObject r = x.get("replies", String.valueOf(num(p, "reply_id", -1)));
			if (r == null || !r.optString("user_id").equals(me.getString("user_id"))) return CommunityServer.error(NO_SUCH_TOPIC, "not your reply");
			r.put("deleted", true);
			return CommunityServer.ok();
		});
		s.endpoint("2/topic/reply/like", (p, x) -> replyLike(p, true));
		s.endpoint("2/topic/reply/like/delete", (p, x) -> replyLike(p, false));
		// reports and moderation
		s.endpoint("2/message/report/create", (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			String id = String.valueOf(x.all("reports").size() + 1);
			x.put("reports", id, new JSONObject().put("report_id", id).put("user_id", me.getString("user_id"))
					.put("type", num(p, "type", 0)).put("type_id", num(p, "type_id", 0)).put("reason", p.get("rtype")));
			return CommunityServer.ok();
		});
		s.endpoint("3/game/manage/permission", (p, x) -> {
			JSONObject me = caller(p);
			JSONObject m = me == null ? null : x.get("moderators", me.getString("user_id"));
			return CommunityServer.ok().put("admin_level", m == null ? 0 : m.getInt("admin_level"))
					.put("permissions", m == null ? new JSONArray() : m.getJSONArray("permissions"));
		});
		manage("lock", "topic_lock", (t, p) -> t.put("locked", true));
		manage("unlock", "topic_unlock", (t, p) -> t.put("locked", false));
		manage("category", "topic_category", (t, p) -> t.put("category", num(p, "category", 0)));
		manage("highlight", "topic_highlight", (t, p) -> t.put("highlighted", true));
		manage("unhighlight", "topic_unhighlight", (t, p) -> t.put("highlighted", false));
		manage("hot/insert", "topic_insert_topic", (t, p) -> t.put("hot", true));
		manage("report", "topic_report", (t, p) -> t.put("quarantined", true));
		// collections
		s.endpoint("3/game/collection/list", (p, x) -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : x.all("collections")) l.add(collection(c, caller(p)));
			return page("collections", l, p);
		});
		s.endpoint("3/game/collection/detail", (p, x) -> {
			JSONObject c = x.get("collections", String.valueOf(p.get("collection_id")));
			if (c == null) return CommunityServer.error(CommunityServer.NOT_FOUND, "no such collection");
			c.put("view_count", c.optInt("view_count") + 1);
			JSONObject o = collection(c, caller(p));
			o.put("code", 0);
			return o;
		});
		// reply notifications: those the user (user_id, else the caller) got, or sent
		s.endpoint("3/user/notification/list", (p, x) -> notifications(p, false));
		s.endpoint("3/user/notification/list/send", (p, x) -> notifications(p, true));
		// the community home: featured (highlighted) and popular topics, categories, collections, top users
		s.endpoint("3/game/mainpage/feature", (p, x) -> {
			JSONObject me = caller(p);
			List<JSONObject> all = topics(me, t -> true);
			JSONArray featured = new JSONArray(), popular = new JSONArray(), highlight = new JSONArray(), collections = new JSONArray();
			for (JSONObject t : all) {
				if (t.optBoolean("highlighted")) featured.put(t);
				if (t.optBoolean("hot") || t.optBoolean("highlighted")) highlight.put(t);
			}
			List<JSONObject> byReplies = new ArrayList<JSONObject>(all);
			Collections.sort(byReplies, (a, b) -> b.optInt("reply_count") + b.optInt("like_count") - a.optInt("reply_count") - a.optInt("like_count"));
			for (int i = 0; i < byReplies.size() && i < 10; i++) popular.put(byReplies.get(i));
			for (JSONObject c : x.all("collections")) collections.put(collection(c, me));
			JSONObject game = x.game(p);
			return CommunityServer.ok().put("featured_topics", featured).put("highlight_topics", highlight)
					.put("popular_topics", popular).put("topic_categories", game.optJSONArray("categories") == null ? new JSONArray() : game.getJSONArray("categories"))
					.put("collections", collections).put("collection_more", collections.length() > 3 ? 1 : 0)
					.put("influence_tops", x.profiles.ranking("all_time_influence", p).getJSONArray("users"));
		});
		// a share of a topic (or collection, type 1) with a campaign gives the caller its rewards once: a message to claim
		s.endpoint("3/game/share/shared", (p, x) -> {
			JSONObject me = caller(p);
			JSONObject c = x.get(num(p, "type", 0) == 1 ? "collections" : "topics", String.valueOf(p.get("type_id")));
			JSONObject campaign = me == null || c == null ? null : c.optJSONObject("campaign");
			String share = campaign == null ? null : me.getString("user_id") + ">" + num(p, "type", 0) + ":" + p.get("type_id");
			for (JSONObject m : x.all("messages")) if (m.optString("share").equals(share)) campaign = null;
			if (campaign == null) return CommunityServer.ok().put("valid", false).put("rewards", new JSONArray());
			JSONObject m = x.profiles.postMessage(me.getString("user_id"), 0, c.optString("title"), "", campaign.getJSONArray("rewards")).put("share", share);
			return CommunityServer.ok().put("valid", true).put("reward_id", m.getString("msg_id")).put("rewards", m.getJSONArray("rewards"));
		});
	}

	JSONObject notifications(Map<String, String> p, boolean sent) throws Exception {
		JSONObject me = caller(p);
		String user = p.containsKey("user_id") && !p.get("user_id").isEmpty() ? p.get("user_id") : me == null ? null : me.getString("user_id");
		if (user == null) return ProfileServer.notLoggedIn();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject n : server.all("notifications")) {
			if (!n.optString(sent ? "from_id" : "user_id").equals(user)) continue;
			JSONObject r = server.get("replies", n.optString("reply_id"));
			JSONObject o = new JSONObject(n.toString());
			if (r != null) {
				JSONObject rv = replyView(r, me);
				JSONObject t = server.get("topics", r.optString("topic_id"));
				if (t != null) rv.put("topic", view(t, me));
				o.put("reply", rv);
			}
			l.add(o);
		}
		Collections.reverse(l);
		return page("notifications", l, p);
	}

	interface Change {
		void apply(JSONObject topic, Map<String, String> p) throws Exception;
	}

	void manage(String action, final String permission, final Change change) {
		server.endpoint("2/game/manage/topic/" + action, (p, x) -> {
			JSONObject me = caller(p);
			if (me == null) return notLoggedIn();
			JSONObject m = x.get("moderators", me.getString("user_id"));
			if (m == null || !m.getJSONArray("permissions").toString().contains("\"" + permission + "\"")) {
				return CommunityServer.error(150204, "not allowed");
			}
			JSONObject t = x.get("topics", String.valueOf(num(p, "topic_id", num(p, "type_id", -1))));
			if (t == null) return CommunityServer.error(NO_SUCH_TOPIC, "no such topic");
			change.apply(t, p);
			return CommunityServer.ok();
		});
	}

	JSONObject collection(JSONObject c, JSONObject me) throws Exception {
		JSONObject o = new JSONObject(c.toString());
		JSONArray topics = new JSONArray();
		JSONArray ids = c.getJSONArray("topic_ids");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject t = server.get("topics", ids.getString(i));
			if (t != null && !t.optBoolean("deleted")) topics.put(view(t, me));
		}
		return o.put("topics", topics);
	}

	JSONObject like(Map<String, String> p, boolean on) throws Exception {
		JSONObject me = caller(p), t = topic(p);
		if (me == null) return notLoggedIn();
		if (t == null || t.optBoolean("deleted")) return CommunityServer.error(NO_SUCH_TOPIC, "no such topic");
		String key = me.getString("user_id") + ">topic:" + t.getString("topic_id");
		if (on) {
			server.put("likes", key, new JSONObject().put("liker_id", me.getString("user_id")).put("owner_id", t.optString("user_id"))
					.put("topic_id", t.getString("topic_id")).put("create_time", System.currentTimeMillis() / 1000)
					.put("original", new JSONObject().put("type", "topic").put("topic", new JSONObject()
							.put("title", t.optString("title")).put("text", t.optString("content")).put("images", t.optJSONArray("images")))));
		} else {
			server.tables.get("likes").remove(key);
		}
		return CommunityServer.ok().put("topics", new JSONArray());
	}

	JSONObject favorite(Map<String, String> p, boolean on) throws Exception {
		JSONObject me = caller(p), t = topic(p);
		if (me == null) return notLoggedIn();
		if (t == null || t.optBoolean("deleted")) return CommunityServer.error(NO_SUCH_TOPIC, "no such topic");
		String key = me.getString("user_id") + ">" + t.getString("topic_id");
		if (on) {
			server.put("favorites", key, new JSONObject().put("user_id", me.getString("user_id"))
					.put("topic_id", t.getString("topic_id")).put("topic", view(t, me)));
		} else if (server.get("favorites", key) != null) {
			server.tables.get("favorites").remove(key);
		}
		return CommunityServer.ok();
	}

	JSONObject replyLike(Map<String, String> p, boolean on) throws Exception {
		JSONObject me = caller(p);
		if (me == null) return notLoggedIn();
		JSONObject r = server.get("replies", String.valueOf(num(p, "reply_id", -1)));
		if (r == null || r.optBoolean("deleted")) return CommunityServer.error(NO_SUCH_TOPIC, "no such reply");
		String key = me.getString("user_id") + ">" + r.getString("reply_id");
		if (on) server.put("reply_likes", key, new JSONObject().put("reply_id", r.getString("reply_id")).put("liker_id", me.getString("user_id")));
		else if (server.get("reply_likes", key) != null) server.tables.get("reply_likes").remove(key);
		return CommunityServer.ok();
	}
}
