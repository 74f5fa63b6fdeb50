/*
 * Polls the chat on behalf of the logged-in user through a PollingTask singleton. Each run calls
 * KTChat.sync, which connects when needed and reloads the conversations, then schedules the next
 * run. isReady holds the poll back while no one is logged in or while chat is disabled.
 */
package com.elmetia.chat;

import com.elmetia.context.PollingTask;
import com.elmetia.login.LoginManager;

/**
 * Keeps the logged-in user's chat connected while the community's features are on
 * (NotificationManager starts it): each poll connects again when the connection is gone and
 * reloads the conversations.
 */
public class ChatContext extends PollingTask {
	static ChatContext instance;

	/**
	 * Synchronized, so threads racing on the first call share one instance; its tag is set only on
	 * creation.
	 */
	public static synchronized ChatContext getInstance() {
		if (instance == null) {
			instance = new ChatContext();
			instance.tag = "Chat Poller";
		}
		return instance;
	}

	@Override
	public void doQuery() {
		KTChat.sync();
		// The next poll is scheduled only after sync returns.
		scheduleNext();
	}

	@Override
	public boolean isReady() {
		// KTChat.isDisabled stays false until a connect answer says chat is off.
		return LoginManager.isLoggedIn() && !KTChat.isDisabled();
	}
}
