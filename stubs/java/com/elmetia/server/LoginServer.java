/*
 * Stores and answers every sign-in call from the CommunityServer's tables, so accounts, codes and
 * tokens last only as long as that server's data. A "logins" row, keyed by kind prefix plus name
 * (for example "phone:86-13800000000"), leads to a user_id, which indexes the "users", "passwords"
 * and "played" rows. newUser writes those rows, logIn checks the password and session issues a
 * random token that sessionUser later resolves, marking the calling game as played. SMS codes are
 * kept per phone and action ("0" register, "1" bind, "2" reset), and useCode clears a code after
 * one match.
 */
package com.elmetia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the community's sign-in service, a part of the community server replacement
 * (CommunityServer registers it): it keeps the accounts registered on it (e-mail, phone or a game's
 * own user id) with their password digests, issues the SMS codes and session tokens, and answers
 * log-in, register, reset, bind and profile calls from what it keeps. A wrong password fails with
 * 150202, an unknown account with 150104. Sent SMS and mails are kept in {@link #outbox}; nothing is
 * sent anywhere.
 */
public class LoginServer {
	public static final int WRONG_PASSWORD = 150202;
	public static final int ACCOUNT_EXISTS = 150201;
	public static final int WRONG_CODE = 150203;
	public static final int NOT_LOGGED_IN = 11101;
	public static final int BAD_PARAMS = 400;
	/** The security check's answer was wrong. */
	public static final int WRONG_ANSWER = 150110;
	/** The saved account is gone from the server. */
	public static final int ACCOUNT_GONE = 150109;
	static final int OPTIONS = 8;

	/** Every SMS and mail "sent": {"to", "kind", "text"}, in order. */
	public final List<JSONObject> outbox = Collections.synchronizedList(new ArrayList<JSONObject>());
	final SecureRandom random = new SecureRandom();

	/** Adds the sign-in endpoints to the server. */
	static LoginServer addTo(CommunityServer server) {
		LoginServer l = new LoginServer();
		l.register(server);
		return l;
	}

	void register(CommunityServer server) {
		try {
			server.put("documents", "privacy_policy", new JSONObject().put("content",
					"Accounts registered here are kept by the community server replacement on this machine while it runs."));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.endpoint("2/user/account/register", (p, s) -> {
			String email = p.get("email");
			if (empty(email) || empty(p.get("password"))) return CommunityServer.error(BAD_PARAMS, "email and password needed");
			if (s.get("logins", "email:" + email) != null) return CommunityServer.error(ACCOUNT_EXISTS, "account exists");
			JSONObject u = newUser(s, p.get("password"), "email:" + email);
			u.put("email", email).put("has_email", true).put("login_name", email);
			s.put("users", u.getString("user_id"), u);
			send("mail", email, "activation " + u.getString("user_id"));
			return session(s, p, u, true);
		});
		server.endpoint("2/user/account/login_by_nickname", (p, s) -> {
			JSONObject login = findLogin(s, p.get("username"));
			return logIn(s, p, login, p.get("password"));
		});
		server.endpoint("2/service/sms/verifycode", (p, s) -> {
			String phone = phone(p);
			if (phone == null) return CommunityServer.error(BAD_PARAMS, "phone needed");
			String code = String.format("%06d", random.nextInt(1000000));
			s.put("sms", phone + "/" + p.get("action"), new JSONObject().put("code", code));
			send("sms", phone, code);
			return CommunityServer.ok();
		});
		server.endpoint("2/user/account/register_by_phone", (p, s) -> {
			String phone = phone(p);
			if (phone == null || empty(p.get("password"))) return CommunityServer.error(BAD_PARAMS, "phone and password needed");
			if (!useCode(s, phone, "0", p.get("verifycode"))) return CommunityServer.error(WRONG_CODE, "wrong verification code");
			if (s.get("logins", "phone:" + phone) != null) return CommunityServer.error(ACCOUNT_EXISTS, "account exists");
			JSONObject u = newUser(s, p.get("password"), "phone:" + phone);
			u.put("phone_regioncode", p.get("phone_regioncode")).put("phone_number", p.get("phone_number"))
					.put("has_phone", true).put("login_name", phone);
			s.put("users", u.getString("user_id"), u);
			return session(s, p, u, true);
		});
		server.endpoint("2/user/account/login_by_phone", (p, s) -> {
			String phone = phone(p);
			return logIn(s, p, phone == null ? null : s.get("logins", "phone:" + phone), p.get("password"));
		});
		server.endpoint("2/user/account/resetpwd_by_sms_verifycode", (p, s) -> {
			String phone = phone(p);
			JSONObject login = phone == null ? null : s.get("logins", "phone:" + phone);
			if (login == null) return CommunityServer.error(CommunityServer.USER_NOT_FOUND, "no such account");
			if (!useCode(s, phone, "2", p.get("verifycode"))) return CommunityServer.error(WRONG_CODE, "wrong verification code");
			s.put("passwords", login.getString("user_id"), new JSONObject().put("password", p.get("newpassword")));
			return CommunityServer.ok();
		});
		server.endpoint("2/account/status", (p, s) -> {
			JSONObject login = findLogin(s, p.get("user_name"));
			JSONObject u = login == null ? null : s.get("users", login.getString("user_id"));
			if (u == null) return CommunityServer.ok().put("type", 0);
			if (u.optBoolean("has_email")) {
				send("mail", u.getString("email"), "reset password " + u.getString("user_id"));
				return CommunityServer.ok().put("type", 1).put("value", u.getString("email"));
			}
			if (u.optBoolean("has_phone")) {
				return CommunityServer.ok().put("type", 2).put("value", u.getString("phone_regioncode") + "-" + u.getString("phone_number"));
			}
			return CommunityServer.ok().put("type", 0);
		});
		server.endpoint("2/user/account/login_by_game", (p, s) -> {
			String id = p.get("login_user_id");
			if (empty(id)) return CommunityServer.error(BAD_PARAMS, "login_user_id needed");
			String key = "game:" + s.game(p).getString("game_key") + "/" + id;
			JSONObject login = s.get("logins", key);
			if (login != null) return session(s, p, s.get("users", login.getString("user_id")), false);
			JSONObject u = newUser(s, null, key);
			s.put("users", u.getString("user_id"), u);
			return session(s, p, u, true);
		});
		server.endpoint("2/game/user/modify_profile", (p, s) -> {
			JSONObject u = sessionUser(s, p);
			if (u == null) return CommunityServer.error(NOT_LOGGED_IN, "not logged in");
			if (p.containsKey("nickname")) u.put("nickname", p.get("nickname"));
			if (p.containsKey("gender")) u.put("gender", Integer.parseInt(p.get("gender")));
			for (String k : new String[] { "city", "email", "description", "birthday" }) {
				if (p.containsKey(k)) u.put(k, p.get(k));
			}
			if (p.containsKey("headdata")) {
				s.put("avatars", u.getString("user_id"), new JSONObject().put("size", p.get("headdata").length()));
				u.put("avatar_url", s.baseUrl() + "avatar/" + u.getString("user_id"));
			}
			s.put("users", u.getString("user_id"), u);
			return answer(u).put("token", p.get("user_token"));
		});
		server.endpoint("2/account/bind_check", (p, s) -> {
			if (sessionUser(s, p) == null) return CommunityServer.error(NOT_LOGGED_IN, "not logged in");
			String key = bindKey(p);
			if (key == null) return CommunityServer.error(BAD_PARAMS, "account_name needed");
			// result 1: free to bind, -1: another account has it
			return CommunityServer.ok().put("result", s.get("logins", key) != null ? -1 : 1);
		});
		server.endpoint("2/account/bind", (p, s) -> {
			JSONObject u = sessionUser(s, p);
			if (u == null) return CommunityServer.error(NOT_LOGGED_IN, "not logged in");
			String key = bindKey(p);
			if (key == null) return CommunityServer.error(BAD_PARAMS, "account_name needed");
			if (s.get("logins", key) != null) return CommunityServer.error(ACCOUNT_EXISTS, "account exists");
			if (key.startsWith("phone:") && !useCode(s, key.substring(6), "1", p.get("verifycode"))) {
				return CommunityServer.error(WRONG_CODE, "wrong verification code");
			}
			s.put("logins", key, new JSONObject().put("user_id", u.getString("user_id")));
			if (!empty(p.get("password"))) s.put("passwords", u.getString("user_id"), new JSONObject().put("password", p.get("password")));
			if (key.startsWith("email:")) {
				u.put("email", p.get("account_name")).put("has_email", true).put("email_verified", false);
				send("mail", p.get("account_name"), "activation " + u.getString("user_id"));
			} else {
				u.put("phone_regioncode", p.get("account_prefix")).put("phone_number", p.get("account_name")).put("has_phone", true);
			}
			s.put("users", u.getString("user_id"), u);
			return answer(u).put("result", 1);
		});
		// the saved-account security check: which of these games did the account play?
		server.endpoint("2/user/account/login_by_platform_game_query", (p, s) -> {
			JSONObject login = findLogin(s, p.get("platform_login_code"));
			if (login == null) return CommunityServer.error(ACCOUNT_GONE, "no such account");
			String id = login.getString("user_id");
			List<String> games = new ArrayList<String>();
			for (JSONObject g : s.all("games")) games.add(g.getString("game_key"));
			for (int i = 1; games.size() < OPTIONS; i++) games.add("other-game-" + i);
			Collections.shuffle(games, random);
			games = games.subList(0, OPTIONS);
			boolean hasPlayed = false;
			for (String g : games) hasPlayed |= s.get("played", id + "/" + g) != null;
			if (!hasPlayed) games.set(random.nextInt(OPTIONS), s.game(p).getString("game_key"));
			JSONArray options = new JSONArray();
			for (String g : games) options.put(new JSONObject().put("name", g).put("icon_url", s.baseUrl() + "icon/" + g));
			String verifyId = UUID.randomUUID().toString();
			s.put("verifications", verifyId, new JSONObject().put("user_id", id).put("options", options));
			return CommunityServer.ok().put("verify_id", verifyId).put("options", options);
		});
		server.endpoint("2/user/account/login_by_platform_game_access", (p, s) -> {
			JSONObject v = empty(p.get("select_token")) ? null : s.get("verifications", p.get("select_token"));
			if (v == null || v.optBoolean("used")) return CommunityServer.error(WRONG_ANSWER, "no such security check");
			v.put("used", true);
			JSONArray options = v.getJSONArray("options");
			int index = Integer.parseInt(p.get("select_index"));
			String id = v.getString("user_id");
			if (index < 0 || index >= options.length() || s.get("played", id + "/" + options.getJSONObject(index).getString("name")) == null) {
				return CommunityServer.error(WRONG_ANSWER, "wrong answer");
			}
			return session(s, p, s.get("users", id), false);
		});
		server.endpoint("2/user/account/privacypolicy", (p, s) -> {
			JSONObject doc = s.get("documents", "privacy_policy");
			return CommunityServer.ok().put("content", doc == null ? "" : doc.optString("content"));
		});
		server.endpoint("2/user/email/send/activition", (p, s) -> {
			JSONObject u = sessionUser(s, p);
			if (u == null) return CommunityServer.error(NOT_LOGGED_IN, "not logged in");
			if (empty(p.get("email"))) return CommunityServer.error(BAD_PARAMS, "email needed");
			send("mail", p.get("email"), "activation " + u.getString("user_id"));
			return CommunityServer.ok();
		});
	}

	/** The code most recently sent by SMS to this phone ("86-13800000000"), or null. */
	public String lastSmsCode(String phone) {
		synchronized (outbox) {
			for (int i = outbox.size() - 1; i >= 0; i--) {
				JSONObject m = outbox.get(i);
				if ("sms".equals(m.optString("kind")) && phone.equals(m.optString("to"))) return m.optString("text");
			}
		}
		return null;
	}

	/** The account of a login name: e-mail, user name or phone ("86-13800000000"). */
	static JSONObject findLogin(CommunityServer s, String name) {
		if (empty(name)) return null;
		for (String kind : new String[] { "email:", "name:", "phone:" }) {
			JSONObject login = s.get("logins", kind + name);
			if (login != null) return login;
		}
		return null;
	}

	void send(String kind, String to, String text) throws Exception {
		outbox.add(new JSONObject().put("kind", kind).put("to", to).put("text", text));
	}

	JSONObject newUser(CommunityServer s, String password, String loginKey) throws Exception {
		String id = String.valueOf(100000 + s.all("users").size() + 1);
		// a new account's user name is "ID" and its number until the user picks one
		JSONObject u = new JSONObject().put("user_id", id).put("username", "ID" + id).put("gender", 0);
		s.put("logins", loginKey, new JSONObject().put("user_id", id));
		s.put("logins", "name:ID" + id, new JSONObject().put("user_id", id));
		if (password != null) s.put("passwords", id, new JSONObject().put("password", password));
		return u;
	}

	JSONObject logIn(CommunityServer s, Map<String, String> p, JSONObject login, String password) throws Exception {
		if (login == null) return CommunityServer.error(CommunityServer.USER_NOT_FOUND, "no such account");
		String id = login.getString("user_id");
		JSONObject pw = s.get("passwords", id);
		if (pw == null || password == null || !password.equals(pw.optString("password"))) {
			return CommunityServer.error(WRONG_PASSWORD, "wrong password");
		}
		return session(s, p, s.get("users", id), false);
	}

	/** A new session token for the user, with the user's record; the game of the call is one the user played. */
	JSONObject session(CommunityServer s, Map<String, String> p, JSONObject u, boolean newUser) throws Exception {
		String token = UUID.randomUUID().toString();
		s.put("played", u.getString("user_id") + "/" + s.game(p).getString("game_key"), new JSONObject());
		s.put("sessions", token, new JSONObject().put("user_id", u.getString("user_id")));
		return answer(u).put("token", token).put("session_id", token).put("new_user", newUser);
	}

	JSONObject sessionUser(CommunityServer s, Map<String, String> p) throws Exception {
		String token = p.get("user_token");
		JSONObject session = empty(token) ? null : s.get("sessions", token);
		return session == null ? null : s.get("users", session.getString("user_id"));
	}

	static JSONObject answer(JSONObject u) throws Exception {
		JSONObject o = CommunityServer.ok();
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String k = it.next();
			o.put(k, u.get(k));
		}
		return o;
	}

	/** "86-13800000000" from phone_regioncode and phone_number, or null. */
	static String phone(Map<String, String> p) {
		String region = p.get("phone_regioncode");
		String number = p.get("phone_number");
		return empty(region) || empty(number) ? null : region + "-" + number;
	}

	/** The account to bind: an e-mail (no account_prefix) or a phone. */
	static String bindKey(Map<String, String> p) {
		String name = p.get("account_name");
		if (empty(name)) return null;
		String prefix = p.get("account_prefix");
		return empty(prefix) ? "email:" + name : "phone:" + prefix + "-" + name;
	}

	/** Whether the code is the one last issued to the phone for the action; a code is used once. */
	static boolean useCode(CommunityServer s, String phone, String action, String code) throws Exception {
		JSONObject issued = s.get("sms", phone + "/" + action);
		if (issued == null || code == null || !code.equals(issued.optString("code"))) return false;
		s.put("sms", phone + "/" + action, new JSONObject());
		return true;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
