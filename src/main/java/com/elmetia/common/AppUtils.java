/*
 * Static helpers shared across the SDK: toasts and links on the current context, number and
 * image-url formatting, a most-recent list, once-per-session integration reports, request signing,
 * device fields and lazily made shared objects. The toast and link helpers read SdkCore's current
 * context and do nothing without one. The integration key set, the SMS countdown and the work
 * executor are process-wide state, each guarded by its own lock.
 */
package com.elmetia.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.elmetia.cache.Request;
import com.elmetia.config.IdentifiableItem;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Md5Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small helpers the SDK's pages and services share. */
public class AppUtils {
	/**
	 * Keys already reported this session; clearIntegrateTasks empties it so they are sent again.
	 */
	static final Set<String> integrateTasks = new HashSet<String>();
	static CountdownTimer smsCountdown;
	static ExecutorService workExecutor;

	/** A toast with this text on the main thread. */
	public static void showToast(final String text) {
		final Context context = SdkCore.getCurrentContext();
		// Posting to the main looper lets this be called from any thread.
		if (context == null || TextUtils.isEmpty(text)) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToastById(int resId) {
		Context context = SdkCore.getCurrentContext();
		if (context != null) showToast(context.getString(resId));
	}

	public static String formatString(String format, Object... args) {
		return String.format(Locale.getDefault(), format, args);
	}

	public static String formatWithArgs(String format, Object[] args) {
		return String.format(Locale.getDefault(), format, args);
	}

	/** The number with the separator between each group of digits, e.g. 1234567 → "1,234,567". */
	public static String formatWithSeparator(long value, char separator, int group) {
		String digits = Long.toString(Math.abs(value));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A separator goes before digit i when the digits left, counting i, are a multiple of
			// group: for 1234567 with group 3, before index 1 (6 left) and index 4 (3 left). The
			// sign is added separately so it never counts as a digit; group must be above 0.
			if (i > 0 && (digits.length() - i) % group == 0) b.append(separator);
			b.append(digits.charAt(i));
		}
		return (value < 0 ? "-" : "") + b;
	}

	/** The url of a remote image scaled to the size: "_WxH" before its extension. */
	public static String buildImageUrl(String url, int width, int height) {
		// Empty or non-http urls and sizes that aren't positive come back unchanged.
		if (TextUtils.isEmpty(url) || !url.startsWith("http") || width <= 0 || height <= 0) return url;
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		String size = "_" + width + "x" + height;
		return dot > slash ? url.substring(0, dot) + size + url.substring(dot) : url + size;
	}

	public static String getDeviceId(Context context) {
		return context == null ? null : DeviceUtils.getDeviceId(context);
	}

	public static void openUrl(String url) {
		Context context = SdkCore.getCurrentContext();
		if (context == null || TextUtils.isEmpty(url)) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int[] concatArrays(int[] a, int[] b) {
		// A null side returns the other array itself, not a copy; both null gives null.
		if (a == null) return b;
		if (b == null) return a;
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** Puts the item first (dropping an older one with its id) and keeps at most limit items. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addToRecentList(IdentifiableItem item, List list, int limit) {
		// Locks the list itself, so other code that synchronizes on it sees the remove, insert and
		// trim as one step.
		synchronized (list) {
			// Walks backwards so a removal doesn't shift entries still to check; every entry with
			// the same id goes, not just the first.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (TextUtils.equals(((IdentifiableItem) list.get(i)).getId(), item.getId())) list.remove(i);
			}
			list.add(0, item);
			while (list.size() > limit) list.remove(list.size() - 1);
		}
	}

	/** Tells the server once per session that the game uses this part of the SDK. */
	public static void notifyIntegrateTaskComplete(String key) {
		synchronized (integrateTasks) {
			// add returns false for a key already present, so only the first call per key reaches
			// the server; the lock is released before the network call.
			if (!integrateTasks.add(key)) return;
		}
		MessageApi.submitIntegration(key, null);
	}

	/** Reports one video play (PlayRecord) as an analytics event: its end event, url, time played and end. */
	public static void reportTaskEvent(Context context, com.elmetia.video.stats.PlayRecord record) {
		java.util.Map<String, Object> extras = new java.util.HashMap<String, Object>();
		extras.put("url", record.videoUrl);
		// Played time is endTime minus startTime; a null endEvent falls back to "video.play".
		extras.put("duration", record.endTime - record.startTime);
		extras.put("completed", record.completed);
		extras.put("endType", record.endType);
		com.elmetia.stats.Analytics.logEvent(context, record.endEvent != null ? record.endEvent : "video.play", extras);
	}

	public static void clearIntegrateTasks() {
		synchronized (integrateTasks) {
			integrateTasks.clear();
		}
	}

	/** The countdown between two SMS code requests (60 s), shared by the phone pages. */
	public static synchronized CountdownTimer getSmsCountdown() {
		// Made once and shared, so a countdown started on one phone page is still running on the
		// next.
		if (smsCountdown == null) smsCountdown = new CountdownTimer(60, 1);
		return smsCountdown;
	}

	public static synchronized ExecutorService getWorkExecutor() {
		if (workExecutor == null) workExecutor = Executors.newSingleThreadExecutor();
		return workExecutor;
	}

	public static String getUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			// If the WebView call throws, the system http.agent property is used instead.
			return System.getProperty("http.agent");
		}
	}

	/** md5 of the request's params in name order ("a=1&b=2") followed by the key, the param named leaveOut left out. */
	public static String buildSignature(Request request, String key, String leaveOut) {
		StringBuilder b = new StringBuilder();
		// The TreeSet sorts the names so the signature doesn't depend on the order the params were
		// added: b=2, a=1 with key k signs md5("a=1&b=2k").
		for (String name : new TreeSet<String>(request.getParamNames())) {
			if (name.equals(leaveOut)) continue;
			if (b.length() > 0) b.append('&');
			b.append(name).append('=').append(request.getParam(name));
		}
		return Md5Utils.md5(b.append(key).toString());
	}

	public static void addDeviceIds(Context context, JSONObject params) throws JSONException {
		params.put("device_id", getDeviceId(context));
		params.put("mac", DeviceUtils.getMacAddress(context));
	}

	public static String getNetworkType(Context context) {
		return DeviceUtils.getNetworkType(context);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static ArrayList<String> toStringList(JSONArray array) {
		ArrayList<String> out = new ArrayList<String>();
		if (array != null) {
			// optString keeps one entry per element, turning non-string entries into their string
			// form.
			for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
		}
		return out;
	}
}
