package com.elmetia.open;

/** A community user as the game sees it. */
public class KTUser {
	String userId;
	String nickname;
	String avatarUrl;
	int gender;

	public KTUser(String userId, String nickname, String avatarUrl, int gender) {
		this.userId = userId;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		this.gender = gender;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getGender() {
		return gender;
	}
}
