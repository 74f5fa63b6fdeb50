/*
 * Queues analytics events in memory, sends them in batches to a configured server and keeps unsent
 * batches in a private file. logEvent builds an EventRecord and adds it to pending on a
 * single-thread worker, then flushIfNeeded queues uploadRecords on that same worker once the age
 * or count limit is passed. uploadRecords merges records read (and deleted) from the file with the
 * drained in-memory list and posts them with shared app and device params on a separate network
 * pool. On success it deletes the file; when offline it trims the batch and writes it back. Every
 * upload attempt, persist and clear resets lastFlushTime.
 */
package com.elmetia.analytics.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AppConfig;
import com.elmetia.context.AppSettings;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.SdkCore;
import com.elmetia.cache.JsonResponseParser;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.cache.Response;
import com.elmetia.cache.ResponseDispatcher;
import com.elmetia.cache.ResponseHandler;
import com.elmetia.login.LoginManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.ElmeTia;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {

    /**
     * Built only by getInstance and kept for the life of the process.
     */
    public static EventUploader instance;

    public static ThreadPoolExecutor workerExecutor;
    public static ThreadPoolExecutor networkExecutor;
    @SuppressLint("NewApi")
    public static ThreadPoolExecutor getWorkerExecutor() {
        if (workerExecutor == null) {
            // One thread and a queue of 50; with the default AbortPolicy, an execute call made
            // while the thread is busy and 50 tasks wait throws RejectedExecutionException to the
            // caller.
            workerExecutor = new ThreadPoolExecutor(
                    1, 1,
                    15L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(50));
            // let the core thread time out
            if(android.os.Build.VERSION.SDK_INT > 8) {
                // allowCoreThreadTimeOut exists from API level 9, hence the SDK check and the
                // NewApi suppression; on older releases the thread never ends.
                workerExecutor.allowCoreThreadTimeOut(true);
            }
            // name the threads
            workerExecutor.setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-UMA");
                }
            });
        }
        return workerExecutor;
    }

    @SuppressLint("NewApi")
	public static ThreadPoolExecutor getNetworkExecutor() {
        if (networkExecutor == null) {
            // A second single-thread pool that uploadRecords hands to the request, so the HTTP
            // work does not occupy the worker that owns pending.
            networkExecutor = new ThreadPoolExecutor(
                    1, 1,
                    15L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(50));
            // let the core thread time out
            if(android.os.Build.VERSION.SDK_INT > 8) {
                networkExecutor.allowCoreThreadTimeOut(true);
            }
            // name the threads
            networkExecutor.setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-UMA-Net");
                }
            });
        }
        return networkExecutor;
    }

    public String serverUrl;

    String fileName;
    String appId;
    String signSecret;
    static long flushInterval = 30 * 1000;
    static long maxAge = 120 * 1000;

    /**
     * Milliseconds of the last attempt; it starts at 0, so the first shouldFlush is true by time
     * alone.
     */
    long lastFlushTime;

    UploadLimits config = new UploadLimits();

    /**
     * Created on the first addRecord; each add and each drain locks on the Vector itself.
     */
    Vector<EventRecord> pending;

    /**
     * Returns null unless analyticsConfig has both url and app_id. The instance is built once, and
     * later changes to those values don't reach it. The file name is the MD5 of
     * "elmetia_analytics_" + appId, so each app id keeps its own file.
     */
    public static synchronized EventUploader getInstance() {
        if (SdkConfig.analyticsConfig != null) {
            String serverUrl = SdkConfig.analyticsConfig.optString("url");
            String appId = SdkConfig.analyticsConfig.optString("app_id");
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serverUrl)) {
                if (instance == null) {
                    instance = new EventUploader();
                    instance.appId = appId;
                    instance.serverUrl = serverUrl;
                    instance.fileName = Md5Utils.md5("elmetia_analytics_" + appId);
                }
                return instance;
            }
		}

        return null;
    }

    String sessionId;

    public void start(Context context) {
        // A new session id on each start, followed by a forced flush that still schedules nothing
        // unless records are pending or a limit is passed.
        sessionId = newSessionId();
        flushIfNeeded(context, true);
    }

    public void stop(Context context) {
        // Flushes before the session id is cleared.
        flushIfNeeded(context, true);
        sessionId = null;
    }

    public void logEvent(final Context context, final String eventId, final Map<String, Object> params) {
        if (debug)
            Logger.v("KTPluginUMAnalytics", "logEvent,eventId="+eventId+",eventParams="+params);

        // Null or empty ids are dropped before any record is built.
        if (TextUtils.isEmpty(eventId) )
            return;

        // Built on the caller's thread, so its timestamp and login_status reflect the call time,
        // not when the worker runs.
        final EventRecord evt = new EventRecord(eventId, params);
        getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                addRecord(context, evt);
            }
        });

        // The add task was queued first on the same one-thread worker, so any upload this
        // schedules runs after the record is in pending.
        flushIfNeeded(context, false);
    }

    public void flushIfNeeded(final Context context, boolean forced) {
        // Forcing only helps when pending has records; records waiting in the file alone never
        // trigger an upload. Example: last flush 10 s ago with 5 pending, shouldFlush is false, so
        // only a forced call uploads.
        if (shouldFlush() || (forced && pending != null && !pending.isEmpty())) {
            getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    uploadRecords(context);
                }
            });
        }
    }

    public String newSessionId() {
        // Current milliseconds plus app id and secret, hashed, so calls in different milliseconds
        // give different ids.
        return Md5Utils.md5(System.currentTimeMillis() + appId + signSecret);
    }

    public void addRecord(Context context, EventRecord rec) {
        if (rec != null) {
            if (pending == null) {
                pending = new Vector<EventRecord>();
            }

            synchronized (pending) {
                pending.add(rec);
            }
        }
    }

    public boolean shouldFlush() {
        long currentTime = System.currentTimeMillis();
        // Example with maxAgeMs 120000: last flush 121 s ago gives true; for size, the 81st
        // pending record passes maxCount 80.
        boolean reachedTime = (currentTime - lastFlushTime) > config.maxAgeMs;
        boolean reachedSize = pending != null && pending.size() > config.maxCount;
        return  reachedTime || reachedSize;
    }

    public List<EventRecord> loadRecords(Context context) {
        // Same location that openFileInput reads, the app's files directory.
        File f = new File(context.getFilesDir() + File.separator + fileName);
        if (f.exists()) {
            try {
                FileInputStream fis = context.openFileInput(fileName);
                DataInputStream dis = new DataInputStream(fis);
                // Format is an int count followed by that many modified-UTF JSON strings, as
                // saveRecords writes them.
                int sz = dis.readInt();
                List<EventRecord> ret = new ArrayList<EventRecord>();
                for (int i = 0; i < sz; ++ i) {
                    String c = dis.readUTF();
                    EventRecord e = new EventRecord();
                    e.parseJson(c);
                    if (e.valid) {
                        ret.add(e);
                    }
                }

                fis.close();
                // Deleted once fully read, so these records live only in memory until sent or
                // saved again; if reading throws, the file stays and null is returned.
                f.delete();

                return ret;
            } catch (Exception e) {
                Logger.e("KTPluginUMAnalytics", "", e);
            }
        }
        return null;
    }

    public boolean saveRecords(Context context, List<EventRecord> items) {
        // A null or empty list writes nothing and returns false, leaving any existing file
        // untouched.
        if (items != null && !items.isEmpty()) {
            try {
                // MODE_PRIVATE replaces the file, so each save overwrites earlier contents;
                // writeUTF throws for strings over 65535 encoded bytes, which ends in the catch
                // and returns false.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);
                int sz = items.size();
                dos.writeInt(sz);
                for (int i = 0; i < sz; ++ i) {
                    EventRecord e = items.get(i);
                    JSONObject j = e.toJson();
                    dos.writeUTF(j.toString());
                }

                fos.flush();
                fos.close();
                return true;
            } catch (Exception e) {
                Logger.e("KTPluginUMAnalytics", "", e);
            }
        }

        return false;
    }

    public static JSONObject commonParams;
    /**
     * The static fields are built once and cached until notification 3021 nulls the cache; the
     * dynamic fields below are rewritten on every call into that same object, so every caller gets
     * one shared JSONObject. If the static block throws partway, the partial object is kept and
     * not rebuilt.
     */
    public static JSONObject getCommonParams(Context act) {
        if (commonParams == null) {
            try {
                commonParams = new JSONObject();
                // 上传静态数据
                commonParams.put("appkey", SdkCore.getGameKey());
                commonParams.put("platform", "Android");
                commonParams.put("sdk_version", AppConfig.getSdkVersion(act));
                commonParams.put("channel", GameInformManager.pendingLink);
                commonParams.put("app_version", DeviceUtils.getVersionName(act));
                commonParams.put("country", Locale.getDefault().getCountry());
                commonParams.put("app_name", DeviceUtils.getAppName(act));
                commonParams.put("language", DeviceUtils.getLanguage(act));
                commonParams.put("language_code", DeviceUtils.getSystemLanguage(act));
                AppUtils.addDeviceIds(act, commonParams);
                commonParams.put("device", DeviceUtils.getDeviceModel());
                commonParams.put("os_version", android.os.Build.VERSION.RELEASE);
                commonParams.put("os", "Android");
                commonParams.put("timezone", AppSettings.timeZoneName);
                commonParams.put("sdk_type", "0");
            } catch (Exception e) {
                Logger.e("KTPluginUMAnalytics", "", e);
            }
        }

        try {
            // 上传动态数据
            commonParams.put("network_type", AppUtils.getNetworkType(act));
            commonParams.put("business_mode", SdkConfig.businessMode);
            // The abtest keys are removed when there is no test, so the cached object does not
            // keep earlier values.
            if (SdkConfig.abTest != null) {
                commonParams.put("abtest_role", SdkConfig.abTest.role);
                commonParams.put("abtest_exp_id", SdkConfig.abTest.experimentId);
            } else {
                commonParams.remove("abtest_role");
                commonParams.remove("abtest_exp_id");
            }
            if (LoginManager.isLoggedIn()) {
                commonParams.put("auid", LoginManager.getLoginUser().userId);
            }
            // Sent as the text "1" or "0".
            commonParams.put("elmetia_service_on", "" + (ElmeTia.isEnabled()? 1 : 0));
        } catch (JSONException ignored) {}

        return commonParams;
    }

    public JSONArray toJsonArray(Context context, List<EventRecord> items) {
        // Null or empty input gives null; a null from toJson is added to the array as is.
        if (items != null && !items.isEmpty()) {
            try {
                JSONArray arr = new JSONArray();
                for (EventRecord r : items) {
                    JSONObject j = r.toJson();
                    arr.put(j);
                }

                return arr;
            } catch (Exception e) {
                Logger.e("KTPluginUMAnalytics", "", e);
            }
        }

        return null;
    }

    static boolean debug;
    /**
     * Synchronized so attempts from different threads run one at a time; it normally runs on the
     * worker.
     */
    public synchronized void uploadRecords(final Context context) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
            return;
        }

        final Vector<EventRecord> list = new Vector<EventRecord>();
        try {
            // Set at the start of every attempt, even one that finds nothing to send, so
            // shouldFlush waits a full maxAgeMs again.
            lastFlushTime = System.currentTimeMillis();

            // File records are added first, so older stored events lead the batch.
            List<EventRecord> rec = loadRecords(context);
            if (rec != null) {
                list.addAll(rec);
            }

            if (pending != null) {
                // Copy and clear happen under pending's lock, so addRecord cannot slip a record in
                // between and lose it.
                synchronized (pending) {
                    list.addAll(pending);
                    pending.clear();
                }
            }

            if (list.isEmpty()) {
                return;
            }

            if (!DeviceUtils.isNetworkAvailable(context)) {
                // Type 1 trims the batch and writes it back to the file.
                persistRecords(context, list, 1);
                return;
            }

            JSONObject params = EventUploader.getCommonParams(context);
            JSONArray datas = toJsonArray(context, list);

            Request req = new Request();
            req.postToMainThread = false; // 不在主线程中通知结果
            req.putParam("app_id", appId);
            // The shared app and device fields travel as one JSON string under headers.
            req.putParam("headers", params.toString());
            req.putParam("datas", datas.toString());
            req.setUrl(serverUrl + "/1/app/record");
            req.executor = EventUploader.getNetworkExecutor();
            req.setPostType(1);
            req.parser = JsonResponseParser.getInstance();
            req.setContentType("multipart/form-data");
            req.handler = new ResponseHandler() {
                @Override
                public boolean isSuccess(Request request, Response response, Object arg) {
                    // Only a JSON body whose code is 0 counts; optInt gives 0 for a missing code,
                    // so a body without code also succeeds.
                    return arg != null && arg instanceof JSONObject && ((JSONObject)arg).optInt("code") == 0;
                }

                @Override
                public Object onSuccess(Request request, Response response, Object arg) {
                    return arg;
                }

                @Override
                public Object onFailure(Request request, Response response, Object arg) {
                    return arg;
                }
            };
            req.addListener(new RequestListenerAdapter() {
                @Override
                public void onResult(Request request, boolean success, Object data, Object error) {
                    if (success) {
                        // On success the file is removed and lastFlushTime reset; the listener
                        // keeps list from the enclosing call.
                        clearRecordFile(context);
                    } else {
                        persistRecords(context, list, 2);
                    }
                }
            });

            // Added after every other parameter, since buildSignature is passed the finished
            // request.
            req.putParam("sign", AppUtils.buildSignature(req, Md5Utils.md5("Tagging"), "sign"));
            new ResponseDispatcher().enqueue(req);
        } catch (Exception e) {
            if (debug) {
                Logger.e("KTPluginUMAnalytics", "", e);
            }

            // Any exception while building or queuing the request goes to persistRecords with type
            // 2.
            persistRecords(context, list, 2);
        }
    }

    public void persistRecords(final Context context, Vector<EventRecord> records, int type) {
        // Resets the flush clock for any type; only type 1 writes to disk.
        lastFlushTime = System.currentTimeMillis();
        if (type == 1) {
            final Vector<EventRecord> list = trimRecords(context, records);
            // Queued on the worker; when called from uploadRecords on that thread, the save runs
            // after the current task ends.
            getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    saveRecords(context, list);
                }
            });
        }
    }

    public void clearRecordFile(Context context) {
        lastFlushTime = System.currentTimeMillis();
        File f = new File(context.getFilesDir() + File.separator + fileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Sorts the given Vector in place by timestamp, oldest first, then removes trimCount records
     * from the front per pass until the size is at most maxBatchSize. Example: 260 records with
     * limit 200 and trimCount 50 become 210, then 160.
     */
    public Vector<EventRecord> trimRecords(Context context, Vector<EventRecord> records) {
        if (records != null && records.size() > config.maxBatchSize) {
            Collections.sort(records, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareRecords((EventRecord) lhs, (EventRecord) rhs);
                }
                public int compareRecords(EventRecord a, EventRecord b) {
                    // Compared by sign instead of casting the long difference to int, so large
                    // gaps keep their sign.
                    final long result = a.timestamp - b.timestamp;
                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            while (records.size() > config.maxBatchSize) {
                for (int i = 0; i < config.trimCount; ++ i) {
                    records.remove(0);
                }
            }
        }

        return records;
    }

    static {
        // drop the cached common params when notified
        NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof Notification) {
					Notification n = (Notification) data;
					if (n.matchesId(3021)) {
						commonParams = null;
					}
				}
			}
		}, 3021);
    }
}
