/*
 * Parses a user from JSON, writes it back with toJson under the same keys, and builds copies and
 * refreshed values through that round trip. The setters and chained assignments keep every alias
 * of a value in step, so a change should go through them or set all names. copy and refresh depend
 * on toJson covering what fromJSON reads, and they patch back by hand what the round trip loses.
 */
package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.chat.ChatMessageEvent;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.user.api.UserApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A community user as the server answers it (log-in, register, profile, list rows): who it is, its
 * profile and counts, for the logged-in user its session token. The same JSON keys are written by
 * toJson, so a user kept in the preferences reads back the same. Some values are read under more
 * than one name by their callers; fromJSON and copy fill every name of one value alike: userId = id =
 * uid = ktUserId, avatarUrl = headUrl, bannerUrl = coverUrl, bio = description, username = userName,
 * phoneNumber = phone, token = userToken, followed = following = isFollowing, followerCount =
 * followersCount = followers, passwordSet = passwordFlag.
 */
public class UserInfo2 implements JsonParsable, ChatMessageEvent, IdentifiableItem {
	/** Influence of a ranking row: points, change of the day (value) and rank. */
	public static class Influence {
		public long points;
		public int value;
		public int rank;
	}

	/** The user's place in a ranking (today, all time). */
	public static class UserStats {
		public long points;
		public int rank;
	}

	/** The user's rank among all players (about influence). */
	public static class Rank {
		public long rank;
		public int totalPlayers;
	}

	/** What a like was given to: a topic or a reply. */
	public static class Original {
		public String type;
		public Topic topic;
		public Reply reply;

		public static class Topic {
			public String title;
			public String text;
			public String content;
			public ArrayList<String> images;
			public Author video;
		}

		public static class Reply {
			public String content;
			public ArrayList<String> images;
		}
	}

	/** The liked item to open: type "topic" or "reply", its id and, for a reply, the reply. */
	public static class Reference {
		public String type;
		public String refId;
		public BaseJsonModel target;
	}

	public String userId, id, uid, ktUserId;
	public String gameUserId;
	public String nickname;
	public String username, userName;
	/** The name the user logs in with (user name, e-mail or phone number). */
	public String loginName;
	public String avatarUrl, headUrl;
	/**
	 * A decoded avatar held in memory only; toJson never writes it, so copy carries it over by
	 * reference.
	 */
	public Bitmap avatarCache;
	public String bannerUrl, coverUrl;
	public String bio, description;
	public String birthday;
	public String city;
	public int gender;
	public String email;
	public boolean emailVerified;
	public int emailStatus, emailBindStatus;
	public String phoneNumber, phone;
	public String phoneRegionCode;
	public boolean hasPhone, hasEmail;
	public int passwordSet, passwordFlag;
	public int usernameState;
	public String token, userToken;
	public String accessToken, tempToken, sessionId;
	public boolean newUser;
	public boolean loggedIn;
	public int userType;
	public int adminLevel;
	public int blockChat;
	public int messagePermission;
	public boolean followed, following, isFollowing;
	/**
	 * Whether this user follows the viewer, kept apart from the followed aliases.
	 */
	public boolean isFollowedBy;
	public int followerCount, followersCount, followers;
	public int followingCount;
	public int topicCount, replyCount, favoriteCount, likeCount, inReviewCount;
	public int growthRate;
	/**
	 * Never null, unlike the two ranking stats below, so rows can read the points without a check.
	 */
	public Influence influence = new Influence();
	public UserStats allTimeInfluence, todayInfluence;
	public Rank overallRank = new Rank();
	public Original original;
	public Reference reference;
	public long createTime;

	/**
	 * The same as fromJson; a null object gives an empty user rather than null.
	 */
	public static UserInfo2 parse(JSONObject json) {
		return fromJson(json);
	}

	public static UserInfo2 fromJson(JSONObject json) {
		UserInfo2 u = new UserInfo2();
		u.fromJSON(json, null);
		return u;
	}

	@Override
	public void fromJSON(JSONObject j, String allJson) {
		if (j == null) return;
		// A missing user_id sets every id name to null.
		setUserId(j.optString("user_id", null));
		gameUserId = j.optString("game_user_id", null);
		nickname = j.optString("nickname", null);
		setUsername(j.optString("username", null));
		loginName = j.optString("login_name", null);
		setAvatarUrl(j.optString("avatar_url", null));
		setBannerUrl(j.optString("banner_url", null));
		// "description" wins over "bio"; toJson writes "bio", which is read back here when
		// "description" is absent.
		setBio(j.optString("description", j.optString("bio", null)));
		birthday = j.optString("birthday", null);
		city = j.optString("city", null);
		gender = j.optInt("gender");
		email = j.optString("email", null);
		emailVerified = j.optBoolean("email_verified");
		// Derived, not read: email_verified true gives 1, false gives 0, so a value set later by
		// hand is lost in a JSON round trip, which is why copy restores both.
		emailStatus = emailBindStatus = emailVerified ? 1 : 0;
		// When has_email is absent it follows from a non-empty email; has_phone below is inferred
		// from the phone number the same way.
		hasEmail = j.optBoolean("has_email", !TextUtils.isEmpty(email));
		phoneNumber = phone = j.optString("phone_number", null);
		phoneRegionCode = j.optString("phone_regioncode", null);
		hasPhone = j.optBoolean("has_phone", !TextUtils.isEmpty(phoneNumber));
		passwordSet = passwordFlag = j.optInt("password_set");
		usernameState = j.optInt("username_state");
		token = userToken = j.optString("token", null);
		accessToken = j.optString("access_token", null);
		tempToken = j.optString("temp_token", null);
		sessionId = j.optString("session_id", null);
		newUser = j.optBoolean("new_user");
		// Logged in means a non-empty token came with the JSON, so a profile answer without one
		// reads as logged out, which refresh then undoes.
		loggedIn = !TextUtils.isEmpty(token);
		userType = j.optInt("user_type");
		adminLevel = j.optInt("admin_level");
		blockChat = j.optInt("block_chat");
		messagePermission = j.optInt("message_permission");
		// Only "followed" is read for the three follow names; "followed_by" is a separate value.
		followed = following = isFollowing = j.optBoolean("followed");
		isFollowedBy = j.optBoolean("followed_by");
		followerCount = followersCount = followers = j.optInt("follower_count");
		followingCount = j.optInt("following_count");
		topicCount = j.optInt("topic_count");
		replyCount = j.optInt("reply_count");
		favoriteCount = j.optInt("favorite_count");
		likeCount = j.optInt("like_count");
		inReviewCount = j.optInt("in_review_count");
		growthRate = j.optInt("growth_rate");
		createTime = j.optLong("create_time");
		// influence is updated in place only when the key is present, so a reused user keeps its
		// old points otherwise.
		JSONObject o = j.optJSONObject("influence");
		if (o != null) {
			influence.points = o.optLong("points");
			influence.value = o.optInt("value");
			influence.rank = o.optInt("rank");
		}
		// These two become null when their key is missing, unlike influence and overallRank.
		allTimeInfluence = stats(j.optJSONObject("all_time_influence"));
		todayInfluence = stats(j.optJSONObject("today_influence"));
		o = j.optJSONObject("rank");
		if (o != null) {
			overallRank.rank = o.optLong("rank");
			overallRank.totalPlayers = o.optInt("total_players");
		}
		// original and reference are read here but never written by toJson, so copy hands them
		// over by reference instead.
		o = j.optJSONObject("original");
		if (o != null) {
			original = new Original();
			original.type = o.optString("type", null);
			JSONObject t = o.optJSONObject("topic");
			if (t != null) {
				original.topic = new Original.Topic();
				original.topic.title = t.optString("title", null);
				original.topic.text = t.optString("text", null);
				original.topic.content = t.optString("content", null);
				// images is null, not empty, when the key is missing.
				original.topic.images = strings(t.optJSONArray("images"));
				JSONObject v = t.optJSONObject("video");
				if (v != null) {
					original.topic.video = new Author();
					original.topic.video.fromJSON(v, null);
				}
			}
			t = o.optJSONObject("reply");
			if (t != null) {
				original.reply = new Original.Reply();
				original.reply.content = t.optString("content", null);
				original.reply.images = strings(t.optJSONArray("images"));
			}
		}
		o = j.optJSONObject("reference");
		if (o != null) {
			reference = new Reference();
			reference.type = o.optString("type", null);
			reference.refId = o.optString("ref_id", null);
			JSONObject t = o.optJSONObject("target");
			if (t != null) {
				reference.target = new BaseJsonModel();
				reference.target.fromJSON(t, allJson);
			}
		}
	}

	/**
	 * Null in gives null out, so an absent key leaves the stats unset rather than zero.
	 */
	static UserStats stats(JSONObject o) {
		if (o == null) return null;
		UserStats s = new UserStats();
		s.points = o.optLong("points");
		s.rank = o.optInt("rank");
		return s;
	}

	static ArrayList<String> strings(JSONArray a) {
		// Null for a missing array, an empty list for an empty one.
		if (a == null) return null;
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
		return l;
	}

	/** The values fromJSON reads, under its keys (the saved login user, and copy). */
	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		try {
			// Only one name per aliased value is written, and fromJSON fills the others back from
			// it; a null string drops its key and so reads back as null.
			j.put("user_id", userId).put("game_user_id", gameUserId).put("nickname", nickname)
					.put("username", username).put("login_name", loginName).put("avatar_url", avatarUrl).put("banner_url", bannerUrl)
					.put("bio", bio).put("birthday", birthday).put("city", city).put("gender", gender)
					.put("email", email).put("email_verified", emailVerified).put("phone_number", phoneNumber)
					.put("phone_regioncode", phoneRegionCode).put("has_phone", hasPhone).put("has_email", hasEmail).put("password_set", passwordSet)
					.put("username_state", usernameState).put("token", token).put("access_token", accessToken)
					.put("temp_token", tempToken).put("session_id", sessionId).put("new_user", newUser)
					.put("user_type", userType).put("admin_level", adminLevel).put("block_chat", blockChat)
					.put("message_permission", messagePermission)
					.put("followed", followed).put("followed_by", isFollowedBy).put("follower_count", followerCount)
					.put("following_count", followingCount).put("topic_count", topicCount)
					.put("reply_count", replyCount).put("favorite_count", favoriteCount).put("like_count", likeCount)
					.put("in_review_count", inReviewCount).put("growth_rate", growthRate)
					.put("create_time", createTime);
			// Always written, even when all zero, since influence is never null.
			j.put("influence", new JSONObject().put("points", influence.points).put("value", influence.value)
					.put("rank", influence.rank));
			// Written only when present, so a null reads back as null rather than as zero stats.
			if (allTimeInfluence != null) j.put("all_time_influence",
					new JSONObject().put("points", allTimeInfluence.points).put("rank", allTimeInfluence.rank));
			if (todayInfluence != null) j.put("today_influence",
					new JSONObject().put("points", todayInfluence.points).put("rank", todayInfluence.rank));
			j.put("rank", new JSONObject().put("rank", overallRank.rank).put("total_players", overallRank.totalPlayers));
		} catch (Exception e) {
			// Wraps the checked JSONException so callers need no try block.
			throw new IllegalStateException(e);
		}
		return j;
	}

	public UserInfo2 copy() {
		// Copies through JSON, so lists and nested stats objects are new; the lines below restore
		// what toJson doesn't carry or what fromJSON derives instead of reading, such as loggedIn
		// from the token and the e-mail states from email_verified.
		UserInfo2 u = fromJson(toJson());
		u.original = original;
		u.reference = reference;
		u.avatarCache = avatarCache;
		u.loggedIn = loggedIn;
		u.emailStatus = emailStatus;
		u.emailBindStatus = emailBindStatus;
		return u;
	}

	/** Asks the server for this user's profile again and takes its values. */
	public void refresh() {
		// Asynchronous: this user's fields change later, in the callback, and stay as they were on
		// failure or when the result is not a UserInfo2.
		UserApi.getUserProfile(null, userId, new RequestListenerAdapter() {
			@Override
			public void onResult(Request request, boolean success, Object result, Object error) {
				if (success && result instanceof UserInfo2) {
					// Saved before fromJSON overwrites them, since the answer is read in full
					// through toJson and fromJSON.
					String t = token, a = accessToken, s = sessionId;
					boolean l = loggedIn;
					// Going through toJson refills every alias; fields toJson doesn't write, such
					// as original and avatarCache, keep their values.
					fromJSON(((UserInfo2) result).toJson(), null);
					// a profile answer may carry no session: keep what this user holds
					if (TextUtils.isEmpty(token)) {
						token = userToken = t;
						loggedIn = l;
					}
					// accessToken and sessionId are restored the same way, each one on its own.
					if (TextUtils.isEmpty(accessToken)) accessToken = a;
					if (TextUtils.isEmpty(sessionId)) sessionId = s;
				}
			}
		});
	}

	/**
	 * Each setter writes every alias of one value at once; fromJSON goes through them so the names
	 * can't drift apart.
	 */
	void setUserId(String v) {
		userId = id = uid = ktUserId = v;
	}

	void setUsername(String v) {
		username = userName = v;
	}

	void setAvatarUrl(String v) {
		avatarUrl = headUrl = v;
	}

	void setBannerUrl(String v) {
		bannerUrl = coverUrl = v;
	}

	void setBio(String v) {
		bio = description = v;
	}

	public boolean isCurrentUser() {
		UserInfo2 me = LoginManager.getLoginUser();
		// Compares ids only; false when there is no login user or this user has no id, e.g. userId
		// "7" against a login user with "7" gives true.
		return me != null && userId != null && userId.equals(me.userId);
	}

	/** Whether this is the logged-in user (a post's author shown with its own actions). */
	public boolean isMine() {
		return isCurrentUser();
	}

	public boolean isSelf() {
		return isCurrentUser();
	}

	public boolean isMe() {
		return isCurrentUser();
	}

	public KTUser toKTUser() {
		// Only the id, nickname, avatar URL and gender pass to the public user type.
		return new KTUser(userId, nickname, avatarUrl, gender);
	}

	public KTUser toUser() {
		return toKTUser();
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public Bitmap getAvatarBitmap() {
		return avatarCache;
	}

	@Override
	public String getId() {
		return userId;
	}

	/** The name shown for the user: the nickname, else the user name. */
	@Override
	public String getName() {
		// An empty nickname counts as missing, e.g. nickname "" with username "player1" gives
		// "player1".
		return !TextUtils.isEmpty(nickname) ? nickname : username;
	}

	@Override
	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public String toString() {
		return "UserInfo2[" + userId + " " + nickname + "]";
	}
}
