/*
 * Collects analytics events in memory and uploads them in batches on one background thread,
 * keeping unsent events in a per-user file. submitEvent queues each event. When told to send at
 * once, or when shouldSend reports that the interval or queue size has been reached, it hands all
 * queued events to the executor. sendEvents puts the events loaded from the file ahead of that
 * batch, posts them through TaggingApi, and stores them again through saveEventsOnError if sending
 * fails. Named Timer2 objects in timers measure session length, the send interval and level-up
 * time. initialize and applyConfig set the file name, the enabled state and the device and account
 * ids that sending needs.
 */
package com.elmetia.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elmetia.ad.tagging.TaggingApi;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.error.ErrorInfo;
import com.elmetia.login.LoginManager;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;
import com.elmetia.util.Persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggingManager {

	private static final String TAG = "KTTagging";

	/**
	 * Settings shared by the manager. applyConfig sets enabled and appId, shouldSend reads
	 * sendThreshold, and trimEvents reads maxEvents and dropCount.
	 */
	public static class Config {
		public String gameCode;
		public boolean enabled = true;
		public String appId;

		long levelUpFlushMillis = 30000;
		long sendIntervalMillis = 40000;

		/**
		 * shouldSend reports true once more than this many events are pending, so at 31 with the
		 * default of 30.
		 */
		int sendThreshold = 30;
		/**
		 * Upper bound on the number of events saveEvents writes; the oldest events are dropped
		 * first.
		 */
		int maxEvents = 1000;

		/**
		 * Number of oldest events removed in each pass of trimEvents, which repeats passes while
		 * the list is over maxEvents.
		 */
		int dropCount = 1;
	}

	/**
	 * Measures wall-clock time since startMillis and can fold it into accumulatedMillis. Only the
	 * context-taking constructor sets running, context and key, so only those timers persist their
	 * total in preferences.
	 */
	public static class Timer2 {

		public long startMillis;

		public long accumulatedMillis;

		public boolean running;

		public Context context;

		public String key;

		/**
		 * Restores a total saved earlier under key, so accumulated time survives across process
		 * restarts.
		 */
		public Timer2(Context context, long startMillis, String key) {
			this.running = true;
			this.context = context;
			this.startMillis = startMillis;

			this.key = key;

			SharedPreferences sp = Persistence.getPreferences(context);
			if (sp.contains(key)) {
				this.accumulatedMillis = sp.getLong(key, 0);
			}
		}

		public Timer2() {
			startMillis = System.currentTimeMillis();
		}

		public long elapsedSince(long millis) {
			return millis - startMillis;
		}

		public long elapsedMillis() {
			return elapsedSince(System.currentTimeMillis());
		}

		/**
		 * Adds the time since startMillis to the total and writes it asynchronously. startMillis
		 * is not moved, so callers restart the timer before the next interval is measured.
		 */
		public void saveAccumulated() {
			if (running) {
				accumulatedMillis += elapsedMillis();

				Editor editor = Persistence.getEditor(context);
				editor.putLong(key, accumulatedMillis);
				Persistence.commitAsync(editor);
			}
		}

		public void restart() {
			startMillis = System.currentTimeMillis();
		}

		/**
		 * Returns the total plus the running interval, then zeroes the total and restarts the
		 * timer. For example, a total of 5000 with 2000 ms running returns 7000; the stored
		 * preference is not updated here.
		 */
		public long takeAccumulated() {
			long millis = accumulatedMillis + elapsedMillis();
			accumulatedMillis = 0;
			startMillis = System.currentTimeMillis();
			return millis;
		}

	}

	static boolean debug;

	/**
	 * Serialises uploads: a worker task sets it before calling sendEvents, and every exit of
	 * sendEvents, or its request callback, clears it.
	 */
	public static boolean sending;

	public static String deviceId;

	public static String eventFileName;

	/**
	 * Keys used here are "usage", "lastSendTime" and "levelUp".
	 */
	public static HashMap<String, Timer2> timers = new HashMap<String, Timer2>();

	static Vector<TaggingEvent> pendingEvents;

	static Config config = new Config();

	public static ThreadPoolExecutor executor;

	/**
	 * Restarts every timer so that each one measures from the start of the session, then sends an
	 * activate event at once.
	 */
	public static void startSession(final Context context) {
		{
			Timer2 t;
			if (timers.containsKey("usage")) {
				t = timers.get("usage");
			} else {
				t = new Timer2();
				timers.put("usage", t);
			}
		}

		for (String key : timers.keySet()) {
			Timer2 timer = timers.get(key);
			timer.restart();
		}
		submitActivate(context);
	}

	/**
	 * Reports the whole seconds since the usage timer started, with a floor of 1, so a 400 ms
	 * session counts as 1. It then persists each running timer's total.
	 */
	public static void endSession(final Context context) {
		long elapsedSeconds;
		{
			Timer2 t;
			if (timers.containsKey("usage")) {
				t = timers.get("usage");
			} else {
				t = new Timer2();
				timers.put("usage", t);
			}

			elapsedSeconds = t.elapsedMillis() / 1000;
			if (elapsedSeconds < 1) {
				elapsedSeconds = 1;
			}
		}

		// Durations of a full day or longer (86400 s and up) are not reported.
		if (elapsedSeconds <= 24 * 60 * 60 - 1) {
			submitUsage(context, elapsedSeconds);
		}

		for (String key : timers.keySet()) {
			Timer2 timer = timers.get(key);
			timer.saveAccumulated();
		}
	}

	/**
	 * Runs under the class lock, which loadEvents and saveEvents calls also take. Because of
	 * short-circuit evaluation, an immediate send skips shouldSend and leaves the lastSendTime
	 * timer as it was.
	 */
	public synchronized static void submitEvent(final Context context,
			String action, JSONObject params, boolean immediately) {
		if (debug) {
			Logger.verbose(TAG, "logSubmitData,action=" + action + ",params="
					+ params);
		}

		TaggingEvent event = new TaggingEvent(action, params);
		enqueueEvent(context, event);

		if (immediately || shouldSend()) {

			// Moving the queue into a fresh vector means events queued after this point go into
			// the next batch.
			final Vector<TaggingEvent> batch = new Vector<TaggingEvent>();

			if (pendingEvents != null && pendingEvents.size() > 0) {
				batch.addAll(pendingEvents);
				pendingEvents.clear();
			}

			try {
				getExecutor().execute(new Runnable() {

					@Override
					public void run() {
						// The single worker thread waits in 10 ms steps until the previous upload
						// has finished.
						while (sending) {
							SystemClock.sleep(10);
						}

						sending = true;

						sendEvents(context, batch);
					}

				});

			} catch (Exception e) {
				// If the executor rejects the task, for example when its 100-slot queue is full,
				// the batch has already left pendingEvents and is neither sent nor saved.
				if (debug) {
					Logger.error(TAG, "", e);
				}
			}
		}
	}

	public static boolean isEnabled() {
		return config != null && config.enabled;
	}

	/**
	 * Creates the pool lazily with one thread and a 15 s keep-alive. Above API 8 that thread may
	 * also time out, so no thread remains while the pool is idle.
	 */
	@SuppressLint("NewApi")
	public static ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(100));
			if (Build.VERSION.SDK_INT > 8) {
				executor.allowCoreThreadTimeOut(true);
			}
			executor.setThreadFactory(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Tagging");
					return t;
				}
			});
		}
		return executor;
	}

	public static void enqueueEvent(Context context, TaggingEvent event) {
		// A null event is ignored.
		if (event == null) {
			return;
		}

		if (pendingEvents == null) {
			pendingEvents = new Vector<TaggingEvent>();
		}

		synchronized (pendingEvents) {
			pendingEvents.add(event);
		}
	}

	/**
	 * shouldSend compares against this static value, not Config.sendIntervalMillis.
	 */
	static long sendIntervalMillis = 40000;

	/**
	 * On the first call, or once more than 40 s has passed, it reports true and restarts the
	 * timer. A size-triggered true leaves the timer running, so 10 s after a send, 31 pending
	 * events return true without a restart.
	 */
	public static boolean shouldSend() {

		boolean timeReached = false;

		Timer2 timer;
		if (timers.containsKey("lastSendTime")) {
			timer = timers.get("lastSendTime");
			timeReached = timer.elapsedMillis() > sendIntervalMillis;
		} else {
			timer = new Timer2();
			timers.put("lastSendTime", timer);
			timeReached = true;
		}

		if (timeReached) {
			timer.startMillis = System.currentTimeMillis();
		}

		boolean lengthReached = false;

		if (pendingEvents != null) {
			lengthReached = pendingEvents.size() > config.sendThreshold;
		}

		return timeReached || lengthReached;

	}

	/**
	 * Complements every bit, so applying it twice returns the input; the same function both writes
	 * and reads the event file.
	 */
	public static byte[] invertBytes(byte[] data) {
		int n = data.length;
		byte r[] = new byte[n];
		for (int i = 0; i < n; ++i) {
			r[i] = (byte) (~data[i]);
		}

		return r;
	}

	/**
	 * The file holds, after complementing, an int count followed by that many writeUTF strings,
	 * each one an event's JSON. The method returns null when the file is missing or reading fails.
	 * An entry that cannot be parsed still becomes an event with default fields.
	 */
	public static List<TaggingEvent> loadEvents(Context context) {
		File file = new File(context.getFilesDir() + File.separator
				+ eventFileName);

		if (file.exists()) {
			try {
				FileInputStream fis = context.openFileInput(eventFileName);
				byte readBytes[] = new byte[fis.available()];
				fis.read(readBytes);
				readBytes = invertBytes(readBytes);

				ByteArrayInputStream bais = new ByteArrayInputStream(readBytes);
				DataInputStream dis = new DataInputStream(bais);

				int len = dis.readInt();

				ArrayList<TaggingEvent> events = new ArrayList<TaggingEvent>();
				for (int i = 0; i < len; ++i) {
					String json = dis.readUTF();
					TaggingEvent event = new TaggingEvent();
					event.fromJson(json);
					events.add(event);
				}

				fis.close();

				// Once the file is deleted these events exist only in the caller's list, so
				// sendEvents must store them again if the upload fails.
				file.delete();

				return events;

			} catch (Exception e) {
				Logger.error(TAG, "", e);
			}
		}

		return null;
	}

	/**
	 * Trims the vector in place, then replaces the whole file using private mode 0. It returns
	 * false for a null or empty list, or when writing throws, for example when writeUTF gets a
	 * string over 65535 encoded bytes.
	 */
	public static boolean saveEvents(Context context,
			Vector<TaggingEvent> events) {

		if (events != null && !events.isEmpty()) {
			events = trimEvents(context, events);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				int len = events.size();
				dos.writeInt(len);

				for (int i = 0; i < len; ++i) {
					TaggingEvent event = events.get(i);
					dos.writeUTF(event.toJson().toString());
				}

				byte[] bytes = invertBytes(baos.toByteArray());

				FileOutputStream fos = context.openFileOutput(eventFileName, 0);
				fos.write(bytes);
				fos.flush();
				fos.close();

				return true;
			} catch (Exception e) {
				Logger.error(TAG, "", e);
			}
		}
		return false;
	}

	/**
	 * Runs on the worker thread with sending already set. Stored events come first in the merged
	 * list, followed by the new batch. A missing network, missing ids or an exception make it
	 * store the events again with local codes 1, 3 and 2.
	 */
	public static void sendEvents(final Context context,
			final Vector<TaggingEvent> batch) {
		final Vector<TaggingEvent> events = new Vector<TaggingEvent>();

		try {

			List<TaggingEvent> previousEvents;
			synchronized (TaggingManager.class) {
				previousEvents = loadEvents(context);
			}

			if (previousEvents != null) {
				events.addAll(previousEvents);
			}

			if (batch.size() > 0) {
				events.addAll(batch);
			}

			if (events.isEmpty()) {
				sending = false;
				return;
			}

			if (!DeviceUtils.isNetworkAvailable(context)) {
				saveEventsOnError(context, events, 1);
				sending = false;
				return;
			}

			final SharedPreferences sp = Persistence.getPreferences(context);
			// Both ids are stored by applyConfig's registration and fetchAccountId. Until both
			// exist, events go back to the file for a later attempt.
			if (sp.contains("tagging_device_id")
					&& sp.contains("tagging_account_id")) {
				String deviceId = sp.getString("tagging_device_id", "");
				String accountId = sp.getString("tagging_account_id", "");

				JSONArray jsonArray = new JSONArray();
				for (TaggingEvent event : events) {
					JSONObject obj = new JSONObject();
					obj.put("params", event.params);
					obj.put("action", event.action);
					obj.put("timestamp", event.timestamp);
					jsonArray.put(obj);
				}

				String jsonText = jsonArray.toString();

				if (debug) {
					Logger.verbose(TAG, jsonText);
				}

				TaggingApi.submitData(deviceId, accountId,
						DeviceUtils.getVersionName(context), jsonArray,
						new RequestListenerAdapter() {

							@Override
							public void onResult(Request sender,
									boolean success, Object result,
									Object error) {
								if (result != null) {
									JSONObject results = (JSONObject) result;
									try {
										int code = results.getInt("code");
										// A code of 0 means the server took the batch, so the
										// file, already emptied by loadEvents, is removed; any
										// other code stores the events again.
										if (code == 0) {
											deleteEventFile(context);
										} else {
											saveEventsOnError(context, events,
													code);
										}
									} catch (Exception e) {
										if (debug) {
											Logger.error(TAG, "", e);
										}
									}
								} else {
									// The error is the request's ErrorInfo (KTError); its code decides
									// whether the events are kept.
									if (error instanceof ErrorInfo) {
										saveEventsOnError(context, events,
												((ErrorInfo) error).code);
									}
								}

								// Cleared only once the response arrives, so the next queued batch
								// waits until this upload ends.
								sending = false;
							}
						});

			} else {
				saveEventsOnError(context, events, 3);
				sending = false;
			}
		} catch (Exception e) {
			if (debug) {
				Logger.error(TAG, "", e);
			}

			saveEventsOnError(context, events, 2);

			sending = false;
		}
	}

	/**
	 * The code 800001 discards the events; any other code, local or from the server, writes them
	 * to the file under the class lock.
	 */
	public static void saveEventsOnError(Context context,
			Vector<TaggingEvent> events, int error) {
		switch (error) {
		case 800001:
			break;

		default:
			synchronized (TaggingManager.class) {
				saveEvents(context, events);
			}
			break;
		}
	}

	public static void deleteEventFile(Context context) {
		File file = new File(context.getFilesDir() + File.separator
				+ eventFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Removes dropCount events from the front, the oldest, per pass until the size is at most
	 * maxEvents. For example, 1003 events with a limit of 1000 take three passes of one, while a
	 * dropCount of 5 would leave 998.
	 */
	public static Vector<TaggingEvent> trimEvents(Context context,
			Vector<TaggingEvent> events) {
		if (events != null && events.size() > config.maxEvents) {
			while (events.size() > config.maxEvents) {
				for (int i = 0; i < config.dropCount; i++) {
					events.remove(0);
				}
			}
		}

		return events;
	}

	public static void registerDevice(final Context context, String appId,
			String channelCode, RequestListener listener) {

		// The model name is cut to its first 128 characters before it is sent.
		String deviceModel = Build.MODEL;
		if (!TextUtils.isEmpty(deviceModel) && deviceModel.length() > 128) {
			deviceModel = deviceModel.substring(0, 128);
		}

		TaggingApi.initDevice(appId, AppUtils.getDeviceId(context),
				deviceModel, channelCode, DeviceUtils.getVersionName(context),
				listener);
	}

	/**
	 * Returns without a request if openId is empty or no device id is held in memory or
	 * preferences. On success the account id is stored for sendEvents.
	 */
	public static void fetchAccountId(final Context context,
			int accountType, String openId) {
		if (TextUtils.isEmpty(openId)) {
			return;
		}

		final SharedPreferences sp = Persistence.getPreferences(context);

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = sp.getString("tagging_device_id", "");
		}

		if (TextUtils.isEmpty(deviceId)) {
			return;
		}

		// From here on, loadEvents and saveEvents use a file named by a hash of openId rather than
		// of the game code.
		eventFileName = Md5Utils.md5("elmetia_tagging_" + openId);

		TaggingApi.initAccount(deviceId, accountType, openId,
				DeviceUtils.getVersionName(context), new RequestListenerAdapter() {

					@Override
					public void onResult(Request sender, boolean success,
							Object result, Object error) {
						if (success) {
							JSONObject results = (JSONObject) result;
							try {
								String accountId = results.getJSONObject(
										"data").getString("account_id");

								String sourceAccountId = sp.getString(
										"tagging_account_id", "");
								if (!TextUtils.isEmpty(sourceAccountId)
										&& !TextUtils.equals(sourceAccountId,
												accountId)) {
									// different account
									timers.clear();
								}

								Editor editor = sp.edit();
								editor.putString("tagging_account_id",
										accountId);
								Persistence.commitAsync(editor);

							} catch (Exception e) {
								if (debug) {
									Logger.error(TAG, "", e);
								}
							}
						}
					}

				});
	}

	public static void applyConfig(final Context context, JSONObject data,
			String channelCode, String appId) {
		TaggingApi.baseUrl = data.optString("url");

		config.appId = data.optString("app_id");

		// Tagging counts as enabled only when the flag is true and a non-empty app id came with
		// it.
		config.enabled = data.optBoolean("enabled")
				&& !TextUtils.isEmpty(config.appId);

		final SharedPreferences sp = Persistence.getPreferences(context);
		Editor editor = sp.edit();

		if (!isEnabled()) {
			// An empty stored app id is the marker that makes initialize start disabled next time.
			editor.putString("tagging_appid", "");

			deleteEventFile(context);

			if (pendingEvents != null && !pendingEvents.isEmpty()) {
				pendingEvents.clear();
			}

			Persistence.commitAsync(editor);
		} else {
			if (sp.contains("tagging_appid")) {
				String oldAppId = sp.getString("tagging_appid", "");
				// Enabled again after being disabled: the level-up total is zeroed and the
				// returned value dropped, so counting starts afresh.
				if (TextUtils.isEmpty(oldAppId)) {
					Timer2 levelUpTimer;
					if (timers.containsKey("levelUp")) {
						levelUpTimer = timers.get("levelUp");
					} else {
						levelUpTimer = new Timer2(context,
								System.currentTimeMillis(),
								"tagging_levelup_accumtimemillis"
										+ config.gameCode);
						timers.put("levelUp", levelUpTimer);
					}
					levelUpTimer.takeAccumulated();
				}
			}

			editor.putString("tagging_appid", config.appId);
		}
		Persistence.commitAsync(editor);

		// With a stored device id only the account is fetched. Without one, the device is
		// registered first and its callback stores the id and then fetches the account.
		if (sp.contains("tagging_device_id")) {
			if (!sp.contains("tagging_account_id")) {
				fetchAccountId(context, 0,
						AppUtils.getDeviceId(context));
			}
		} else {
			registerDevice(context, config.appId, channelCode, new RequestListenerAdapter() {

						@Override
						public void onResult(Request sender, boolean success,
								Object result, Object error) {
							if (success) {
								JSONObject results = (JSONObject) result;
								try {
									deviceId = results.getJSONObject("data")
											.getString("device_id");

									Editor editor = sp.edit();
									editor.putString("tagging_device_id",
											deviceId);
									Persistence.commitAsync(editor);

									fetchAccountId(
											context,
											0,
											AppUtils.getDeviceId(context));
								} catch (Exception e) {
									if (debug) {
										Logger.error(TAG, "", e);
									}
								}
							}
						}

					});
		}

	}

	/**
	 * Runs under the class lock. A stored empty app id disables tagging and returns before the
	 * level-up timer is made. A missing key leaves config.enabled as it was.
	 */
	public synchronized static void initialize(Context context, String gameCode) {
		TaggingManager.eventFileName = Md5Utils.md5("elmetia_tagging_"
				+ gameCode);

		config.gameCode = gameCode;

		SharedPreferences sp = Persistence.getPreferences(context);
		if (sp.contains("tagging_appid")) {
			if (TextUtils.isEmpty(sp.getString("tagging_appid", ""))) {
				config.enabled = false;

				timers.remove("levelUp");

				return;
			} else {
				config.enabled = true;
			}
		}

		// The levelUp timer is created here only when none exists yet; it restores any stored value.
		if (!timers.containsKey("levelUp")) {
			Timer2 levelUpTimer = new Timer2(context,
					System.currentTimeMillis(),
					"tagging_levelup_accumtimemillis" + gameCode);
			timers.put("levelUp", levelUpTimer);
		}
	}

	/**
	 * Sends a usage event with its duration in seconds at once, without waiting for the interval.
	 */
	public static void submitUsage(final Context context, long duration_second) {
		JSONObject params = new JSONObject();
		try {
			params.put("duration", duration_second);
		} catch (JSONException e) {
			if (debug) {
				Logger.error(TAG, "", e);
			}
		}

		submitEvent(context, "usage", params, true);
	}

	public static void submitActivate(final Context context) {
		submitEvent(context, "activate", new JSONObject(), true);
	}

	/**
	 * Records where the community screen was opened from and when, and queues a calculate event
	 * without forcing a send.
	 */
	public static void onCommunityOpen(final Context context,
			final String from, final boolean loggedIn) {

		TaggingManager.communitySource = from;

		TaggingManager.communityOpenMillis = System.currentTimeMillis();

		TaggingManager.communityAccumMillis = 0;

		HashMap<String, Object> detailsMap = new HashMap<String, Object>();
		detailsMap.put("from", from);

		TaggingManager.submitCalculate(context, "community_open",
				loggedIn, detailsMap);
	}

	/**
	 * Does nothing unless an open was recorded. Opened 95,500 ms ago with nothing accumulated, it
	 * reports 95 s, then clears the source so that a second close reports nothing.
	 */
	public static void onCommunityClose(final Context context) {
		if (!TextUtils.isEmpty(communitySource)) {

			long currentMillis = System.currentTimeMillis();

			if (communityOpenMillis == 0) {
				// no open time recorded, assume 30 seconds
				communityOpenMillis = currentMillis - 30 * 1000;
			}

			long elapsedSeconds = (currentMillis - communityOpenMillis + communityAccumMillis) / 1000;

			HashMap<String, Object> detailsMap = new HashMap<String, Object>();
			detailsMap.put("from", communitySource);

			submitKeyUsage(context, "community_open", elapsedSeconds,
					detailsMap);

			communityAccumMillis = 0;
			communitySource = null;
		}
	}

	public static String communitySource;
	public static long communityOpenMillis;
	public static long communityAccumMillis;

	/**
	 * login_status is put first, so an entry with the same key in detailsMap replaces it.
	 */
	public static void submitCalculate(final Context context, String key,
			boolean logined, Map<String, Object> detailsMap) {
		JSONObject params = new JSONObject();

		try {
			params.put("key", key);

			JSONObject details = new JSONObject();
			details.put("login_status", logined ? "1" : "0");

			if (detailsMap != null && !detailsMap.isEmpty()) {
				for (String detailsKey : detailsMap.keySet()) {
					details.put(detailsKey, detailsMap.get(detailsKey));
				}
			}

			params.put("details", details);
		} catch (JSONException e) {
			if (debug) {
				Logger.error(TAG, "", e);
			}
		}

		submitEvent(context, "calculate", params, false);
	}

	/**
	 * A details object, with the login state from LoginManager, is attached only when detailsMap
	 * has entries.
	 */
	public static void submitKeyUsage(final Context context, String key,
			long duration, Map<String, Object> detailsMap) {
		JSONObject params = new JSONObject();

		try {
			params.put("key", key);

			params.put("duration", duration);

			if (detailsMap != null && !detailsMap.isEmpty()) {
				JSONObject details = new JSONObject();
				details.put("login_status", LoginManager.isLoggedIn() ? "1"
						: "0");

				for (String detailsKey : detailsMap.keySet()) {
					details.put(detailsKey, detailsMap.get(detailsKey));
				}

				params.put("details", details);
			}

		} catch (JSONException e) {
			if (debug) {
				Logger.error(TAG, "", e);
			}
		}

		submitEvent(context, "keyusage", params, false);
	}

}
