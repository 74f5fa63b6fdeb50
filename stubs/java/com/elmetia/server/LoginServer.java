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
		server.endpoint("2/user/account/register", (p, s) -> {
			String email = p.get("email");
			if (empty(email) || empty(p.get("password"))) return CommunityServer.error(BAD_PARAMS, "email and password needed");
			if (s.get("logins", "email:" + email) != null) return CommunityServer.error(ACCOUNT_EXISTS, "account exists");
			JSONObject u = newUser(s, p.get("password"), "email:" + email);
			u.put("email", email).put("has_email", true).put("login_name", email);
			s.put("users", u.getString("user_id"), u);
			send("mail", email, "activation " + u.getString("user_id"));
			return session(s, u, true);
		});
		server.endpoint("2/user/account/login_by_nickname", (p, s) -> {
			String name = p.get("username");
			JSONObject login = empty(name) ? null : s.get("logins", "email:" + name);
			if (login == null && !empty(name)) login = s.get("logins", "name:" + name);
			return logIn(s, login, p.get("password"));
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
			return session(s, u, true);
		});
		server.endpoint("2/user/account/login_by_phone", (p, s) -> {
			String phone = phone(p);
			return logIn(s, phone == null ? null : s.get("logins", "phone:" + phone), p.get("password"));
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
			String name = p.get("user_name");
			JSONObject login = empty(name) ? null : s.get("logins", "email:" + name);
			if (login == null && !empty(name)) login = s.get("logins", "name:" + name);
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
			if (login != null) return session(s, s.get("users", login.getString("user_id")), false);
			JSONObject u = newUser(s, null, key);
			s.put("users", u.getString("user_id"), u);
			return session(s, u, true);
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
			return s.get("logins", key) != null ? CommunityServer.error(ACCOUNT_EXISTS, "account exists") : CommunityServer.ok();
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
			return answer(u);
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

	void send(String kind, String to, String text) throws Exception {
		outbox.add(new JSONObject().put("kind", kind).put("to", to).put("text", text));
	}

	JSONObject newUser(CommunityServer s, String password, String loginKey) throws Exception {
		String id = String.valueOf(100000 + s.all("users").size() + 1);
		JSONObject u = new JSONObject().put("user_id", id).put("gender", 0);
		s.put("logins", loginKey, new JSONObject().put("user_id", id));
		if (password != null) s.put("passwords", id, new JSONObject().put("password", password));
		return u;
	}

	JSONObject logIn(CommunityServer s, JSONObject login, String password) throws Exception {
		if (login == null) return CommunityServer.error(CommunityServer.USER_NOT_FOUND, "no such account");
		String id = login.getString("user_id");
		JSONObject pw = s.get("passwords", id);
		if (pw == null || password == null || !password.equals(pw.optString("password"))) {
			return CommunityServer.error(WRONG_PASSWORD, "wrong password");
		}
		return session(s, s.get("users", id), false);
	}

	/** A new session token for the user, with the user's record. */
	JSONObject session(CommunityServer s, JSONObject u, boolean newUser) throws Exception {
		String token = UUID.randomUUID().toString();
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
