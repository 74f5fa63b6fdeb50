/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement (see AVCloudStore): a user (class "_User") with sign-up,
 * log-in by name and password, and the current user of the app.
 */
package com.avos.avoscloud;

public class AVUser extends AVObject {

	/**
	 * Kept only in memory, so it is gone after a restart, whereas LeanCloud keeps the current user
	 * on disk.
	 */
	private static AVUser currentUser;

	private String password;

	public AVUser() {
		super("_User");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return getString("username");
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Creates the user; a signed-up user becomes the current user. */
	public void signUpInBackground(final SignUpCallback callback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				AVException error = null;
				try {
					AVCloudStore.signUp(AVUser.this, password);
					password = null;
					setCurrent(AVUser.this);
				} catch (AVException e) {
					error = e;
				}
				if (callback != null) {
					callback.done(error);
				}
			}
		});
	}

	public static <T extends AVUser> void logInInBackground(final String username, final String password,
			final LogInCallback<T> callback, final Class<T> cls) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				T user = null;
				AVException error = null;
				try {
					String id = AVCloudStore.logIn(username, password);
					user = cls.cast(AVCloudStore.newInstance("_User", cls));
					user.objectId = id;
					AVCloudStore.load(user);
					setCurrent(user);
				} catch (AVException e) {
					error = e;
				}
				if (callback != null) {
					callback.done(user, error);
				}
			}
		});
	}

	private static synchronized void setCurrent(AVUser user) {
		currentUser = user;
	}

	/** The logged-in user as an instance of cls (null when nobody is logged in). */
	public static synchronized <T extends AVUser> T getCurrentUser(Class<T> cls) {
		if (currentUser == null) {
			return null;
		}
		if (!cls.isInstance(currentUser)) {
			T user = cls.cast(AVCloudStore.newInstance("_User", cls));
			user.objectId = currentUser.objectId;
			user.data.putAll(currentUser.data);
			currentUser = user;
		}
		return cls.cast(currentUser);
	}

	public static synchronized void logOut() {
		currentUser = null;
	}
}
