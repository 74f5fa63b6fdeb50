package com.elmetia.open;

import com.elmetia.login.LoginManager;
import com.elmetia.user.UserInfoFetcher;

/** The community account as a host game uses it: log-in, the current user, profile changes. */
public class KTAccountManager {

	public interface KTLoginListener {
		void onLoginResult(boolean success, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	public interface OnGetUserInfoListener {
		void onGetUserInfoResult(boolean success, String userId, KTUser user, KTError error);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
	}

	public interface OnUpdateProfileListener {
		void onUpdateProfileResult(boolean success, KTUser user, KTError error);
	}

	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}

	/** Logs in, with the SDK's log-in pages when showUi is set. */
	public static void login(boolean showUi, int mode, KTLoginListener l) {
		LoginManager.startLogin(showUi, mode, l);
	}

	/** Logs in the community user that belongs to the game's own user id. */
	public static int loginWithGameUser(String gameUserId, KTGameUserLoginListener l) {
		return LoginManager.loginGameUser(gameUserId, false, l);
	}

	public static void logout() {
		LoginManager.logout();
	}

	public static boolean isLoggedIn() {
		return LoginManager.isLoggedIn();
	}

	/** The logged-in user, or null. */
	public static KTUser currentAccount() {
		return LoginManager.isLoggedIn() ? LoginManager.getLoginUser().toKTUser() : null;
	}

	public static void getUserInfo(String userId, OnGetUserInfoListener l) {
		UserInfoFetcher.getUserInfo(userId, l);
	}

	public static void setNickname(String nickname, OnSetNicknameListener l) {
		LoginManager.setNickname(nickname, l);
	}

	public static void updateProfile(String nickname, String avatarPath, int gender, OnUpdateProfileListener l) {
		LoginManager.updateProfile(nickname, avatarPath, gender, l);
	}

	public static void setLoginStatusChangedListener(OnLoginStatusChangedListener l) {
		LoginManager.setLoginStatusListener(l);
	}

	/** Offers the accounts saved by other games of the same maker on the log-in page. */
	public static void setSsoEnabled(boolean enabled) {
		LoginManager.setSsoEnabled(enabled);
	}
}
