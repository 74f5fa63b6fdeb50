/*
 * Static entry point that sends app events to two places: a shared UmengAnalytics tracker, used
 * only when the matching app key is set, and EventUploader through trackEvent whenever getInstance
 * returns one. logEvent and reportUsage reach both; logEventAlt and the session calls reach only
 * the tracker, with the legacy key. A static observer turns notifications 4010 and 4012 into an
 * account-binding event built from data stored earlier with putCache under account_binding.
 * sessionCache is process-wide.
 */
package com.elmetia.stats;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.ad.TaggingManager;
import com.elmetia.analytics.umeng.UmengAnalytics;
import com.elmetia.analytics.upload.EventUploader;
import com.elmetia.context.SdkCore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Analytics {
	
	/**
	 * One tracker for the whole process, created when the class loads.
	 */
	public static UmengAnalytics tracker = new UmengAnalytics();
	
	public static void setEnabled(Context context, boolean enabled) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("enabled", enabled);
		tracker.setLoggingEnabled(context, options);
	}
	
	public static void setChannel(Context context, String channel) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("channel", channel);
		tracker.setChannel(context, options);
	}
	
	public static void initialize(Context context) {
		if (!TextUtils.isEmpty(SdkConfig.umengAppKey)) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("appKey", SdkConfig.umengAppKey);
			tracker.handleSessionEnd(context, options);
		}
	}

	public static void logEvent(Context context, String eventId, Map<String, Object> extras) {
		if (!TextUtils.isEmpty(SdkConfig.umengAppKey)) {
			// Any event sent here while the key is set also clears firstRun, so a later
			// reportUsage sends nothing.
			firstRun = false;
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("appKey", SdkConfig.umengAppKey);
			options.put("eventId", eventId);
			// Without extras the options have no params key at all rather than a null one.
			if (extras != null)
				options.put("params", extras);
			tracker.handleEvent(context, options);
		}
		// Runs even when no app key is set, so the uploader still gets the event.
		trackEvent(context, eventId, extras);
	}
	
	public static void logLegacyEvent(Context context, String eventId) {
	}
	
	public static void onResume(Context context) {
		if (!TextUtils.isEmpty(SdkConfig.legacyUmengAppKey)) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("appKey", SdkConfig.legacyUmengAppKey);
			tracker.handleSessionStart(context, options);
		}
	}
	
	public static void onPause(Context context) {
		if (!TextUtils.isEmpty(SdkConfig.legacyUmengAppKey)) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("appKey", SdkConfig.legacyUmengAppKey);
			tracker.handleSessionEnd(context, options);
		}
	}
	
	/**
	 * Reaches only the tracker and takes string values; the uploader never sees these events.
	 */
	public static void logEventAlt(Context context, String eventId, Map<String, String> extras) {
		if (!TextUtils.isEmpty(SdkConfig.legacyUmengAppKey)) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("appKey", SdkConfig.legacyUmengAppKey);
			options.put("eventId", eventId);
			if (extras != null)
				options.put("params", extras);
			tracker.handleEvent(context, options);
		}
	}

	public static boolean firstRun = true;
	/**
	 * Sends "elmetia_used" at most once while firstRun stays true. setFirstRun(true) re-arms it.
	 */
	public static void reportUsage(final Context context) {
		if (firstRun) {
			logEvent(context, "elmetia_used", null);
			TaggingManager.submitCalculate(context, "elmetia_used", LoginManager.isLoggedIn(), null);
			// logEvent clears firstRun only when the app key is set, so this line covers the case
			// with no key.
			firstRun = false;
		}
	}
	
	public static void setFirstRun(boolean firstRun) {
		Analytics.firstRun = firstRun;
	}

	static {
		// account binding notifications
		Observer observer = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				Notification n = (Notification) arg;
				if (n.matchesId(4010) || n.matchesId(4012)) {
					// The entry is removed as it is read, so one stored entry yields at most one
					// event even if both notifications arrive; a non-HashMap value would throw
					// ClassCastException.
					HashMap p = (HashMap) getCache("account_binding", true);
					if (p != null) {
						// The observer has no Context of its own, so it takes the current one from
						// SdkCore.
						trackEvent(SdkCore.getCurrentContext(), "account_binding_success", p);
					}
				}
			}
		};
		// The same observer handles both ids.
		NotificationCenter.addObserver(observer, 4010);
		NotificationCenter.addObserver(observer, 4012);
	}
	
	public static void onAppStart(Context context) {
		// Does nothing when the uploader config lacks a url or app id.
		EventUploader u = EventUploader.getInstance();
		if (u != null)
			u.start(context);
	}
	
	public static void onAppStop(Context context) {
		EventUploader u = EventUploader.getInstance();
		if (u != null)
			u.stop(context);
	}
	
	public static void trackEvent(Context context, String eventId, Map<String, Object> extras) {
		EventUploader u = EventUploader.getInstance();
		if (u != null)
			u.logEvent(context, eventId, extras);
	}
	
	/**
	 * synchronizedMap makes each put, get and remove atomic, but getCache's get and remove are two
	 * separate steps.
	 */
	public static Map<String, Object> sessionCache = Collections.synchronizedMap(new HashMap<String, Object>());
	
	public static void putCache(String name, Object data) {
		sessionCache.put(name, data);
	}
	
	/**
	 * Returns null for an absent name; with remove true the entry is deleted after it is read.
	 */
	public static Object getCache(String name, boolean remove) {
		Object res = sessionCache.get(name);
		if (remove) {
			sessionCache.remove(name);
		}
		return res;
	}
}
