package com.elmetia.open;

import android.app.Activity;

import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.NotificationStore;
import com.elmetia.context.PagesManager;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The community SDK as a host game calls it: start it with the game's key and secret, forward the
 * activity's onResume/onPause, register the listeners, and show() the community over the game.
 */
public class ElmeTia {

	public interface OnDispatchRewardsListener {
		void onDispatchRewards(Reward reward);
	}

	public interface OnAppearListener {
		void onAppear();
	}

	public interface OnDisappearListener {
		void onDisappear();
	}

	public interface OnActivityStatusChangedListener {
		void onActivityChanged(boolean hasNew);
	}

	public interface OnDeepLinkListener {
		void onDeepLink(String link);
	}

	public interface OnSoundStartListener {
		void onSoundStart();
	}

	public interface OnSoundStopListener {
		void onSoundStop();
	}

	public interface OnAvailabilityChangedListener {
		void onAvailabilityChanged(boolean available);
	}

	public interface OnInterstialNotificationEventListener {
		void onIntersitialNotificationEvent(String point, KTInterstialNotificationEvent event);
	}

	public enum KTInterstialNotificationEvent {
		KTInterstialNotificationWillAppear, KTInterstialNotificationDidFinish, KTInterstialNotificationDidCancel
	}

	/** Items the game grants for a message of the community. */
	public static class Reward {
		public String messageId;
		public String ktUserId;
		public String gameUserId;
		public ArrayList<KTRewardItem> items;
	}

	static {
		// The container closed by its own close or back button (3005) closes the community too.
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (arg instanceof Notification && ((Notification) arg).matchesId(3005)) {
					closed();
				}
			}
		}, 3005);
	}

	public static void start(Activity activity, String appKey, String appSecret) {
		SdkCore.start(activity, appKey, appSecret);
	}

	public static void onResume(Activity activity) {
		SdkCore.handleResume(activity);
	}

	public static void onPause(Activity activity) {
		SdkCore.handlePause(activity);
	}

	/** Opens the community container on the home tab. */
	public static void show() {
		if (!isEnabled()) return;
		// kept while shown, so the community is shown again over a new activity
		GameInformManager.isReady = true;
		ActivityStarter.showContainer(1000, "game");
		GameInformManager.getInstance().setCommunityOpen(true);
	}

	public static void dismiss() {
		ActivityStarter.dismiss();
		closed();
	}

	static void closed() {
		GameInformManager.isReady = false;
		GameInformManager.getInstance().setCommunityOpen(false);
	}

	public static boolean isShowing() {
		return GameInformManager.isOpened;
	}

	/** The community service is on for this game. */
	public static boolean isEnabled() {
		return SdkConfig.isEnabled();
	}

	public static void setOnAvailabilityChangedListener(OnAvailabilityChangedListener l) {
		SdkCore.setAvailabilityListener(l);
	}

	public static void setOnDispatchRewardsListener(OnDispatchRewardsListener l) {
		GameInformManager.rewardsListener = l;
	}

	public static void setOnAppearListener(OnAppearListener l) {
		GameInformManager.appearListener = l;
	}

	public static void setOnDisappearListener(OnDisappearListener l) {
		GameInformManager.disappearListener = l;
	}

	public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener l) {
		GameInformManager.activityStatusListener = l;
	}

	public static void setOnDeepLinkListener(OnDeepLinkListener l) {
		GameInformManager.deepLinkListener = l;
	}

	public static void setOnSoundStartListener(OnSoundStartListener l) {
		GameInformManager.soundStartListener = l;
	}

	public static void setOnSoundStopListener(OnSoundStopListener l) {
		GameInformManager.soundStopListener = l;
	}

	/** Shows the interstitial of this point when it is ready. */
	public static void showInterstitialNotification(String point, OnInterstialNotificationEventListener l) {
		SdkCore.showInterstitial(point, l);
	}

	public static boolean hasInterstitialNotification(String point) {
		return SdkCore.hasInterstitial(point);
	}

	/** Fetches the interstitial of this point ahead of showing it. */
	public static void requestInterstitialNotification(String point) {
		SdkCore.requestInterstitial(point);
	}

	/** Opens a named page (e.g. "topic", "user_profile") with its parameters. */
	public static boolean openPage(String name, ArrayList<String> params) {
		return PagesManager.openPage(name, params, "game");
	}

	public static void openTopic(String topicId) {
		GameInformManager.getInstance().openTopic(topicId);
	}

	/** The SDK's language, e.g. "en" or "zh_CN", with the one used when it has no table for it. */
	public static void setLanguage(String language, String fallback) {
		GameInformManager.showIfMatched(language, fallback);
	}

	/** Turns the in-game message popups and the status polling on or off. */
	public static void setNotificationEnabled(boolean enabled) {
		NotificationManager.setEnabled(enabled);
		NotificationStore.setEnabled(enabled);
	}

	public static void fetchConfig(Activity activity, RequestListenerAdapter l) {
		SdkCore.fetchConfig(activity, l);
	}

	/** Applies changed feature flags to the container. */
	public static void refresh() {
		SdkCore.refreshFlags();
	}
}
