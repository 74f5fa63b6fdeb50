/*
 * Collects analytics events per app key and uploads them in batches. getInstance gives each app
 * key one shared instance. logEvent stamps the current session on a record, then queues addEvent
 * on a single-thread event executor, and also queues flush when shouldFlush says so. flush merges
 * events cached on disk with the in-memory pendingEvents. Without a network it writes them back to
 * disk; otherwise it posts them as one JSON payload through the network executor and deletes the
 * cache file on success. The handle methods unpack a HashMap of arguments and forward them to the
 * instance for that map's appKey.
 */
package com.elmetia.analytics.umeng;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elmetia.cache.JsonResponseParser;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.cache.Response;
import com.elmetia.cache.ResponseDispatcher;
import com.elmetia.cache.ResponseHandler;
import com.elmetia.common.AppUtils;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmengAnalytics {

    public static ThreadPoolExecutor eventExecutor;

    public static ThreadPoolExecutor networkExecutor;

	/**
	 * Registry of instances keyed by app key, created lazily in getInstance.
	 */
	static Hashtable<String, UmengAnalytics> instances;

    static long defaultSessionTimeout = 30000L;

    static long defaultFlushInterval = 40000L;

    String appKey;

    /**
     * Timing and size limits read by shouldFlush and trimEvents.
     */
    AnalyticsConfig config = new AnalyticsConfig();

    /**
     * Events logged since the last flush. It is created on the first addEvent and guarded by its
     * own lock, because it is filled on the event executor and drained in flush.
     */
    Vector<EventRecord> pendingEvents;

    /**
     * Null until a session starts or the first event is logged; every event logged meanwhile
     * shares this id, and buildBody groups events by it.
     */
    String sessionId;

    /**
     * Set by every flush, persist and cache clear, and shouldFlush measures its interval from
     * here. Because it starts at 0, the first logged event always triggers a flush.
     */
    long lastFlushTime;

    String deviceId;

    /**
     * Hash of a fixed prefix plus the app key, used as the name of the private cache file under
     * the app's files directory.
     */
    String cacheFileName;

	/**
	 * Static, so a channel set through any instance goes into the header of every app key's
	 * uploads.
	 */
	static String channel;

    /**
     * Only a non-empty channel replaces the current one; a missing or empty value keeps it.
     */
    public void setChannel(Context context, HashMap hashMap) {
        if (hashMap != null) {
            String inChannel = (String) hashMap.get("channel");
            if (!TextUtils.isEmpty(inChannel)) {
                channel = inChannel;
            }
        }
    }

    /**
     * Acts on the instance for the map's appKey, not on the receiver; nothing happens without an
     * appKey.
     */
    public void handleSessionStart(Context context, HashMap hashMap) {
        if (hashMap != null) {
            String appKey = (String) hashMap.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmengAnalytics instance = getInstance(context, appKey);
                instance.onSessionStart(context);
            }
        }
    }

    public void handleSessionEnd(Context context, HashMap hashMap) {
        if (hashMap != null) {
            String appKey = (String) hashMap.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmengAnalytics instance = getInstance(context, appKey);
                instance.onSessionEnd(context);
            }
        }
    }

    /**
     * params must be a Map or the cast throws; a missing params entry passes null, and the event
     * is logged without parameters.
     */
    public void handleEvent(Context context, HashMap hashMap) {
        if (hashMap != null) {
            String appKey = (String) hashMap.get("appKey");
            if (!TextUtils.isEmpty(appKey)) {
                UmengAnalytics instance = getInstance(context, appKey);
                String eventId = (String) hashMap.get("eventId");
                Map<String, String> params = (Map<String, String>) hashMap.get("params");
                instance.logEvent(context, eventId, params);
            }
        }
    }

    /**
     * Static switch, shared by every instance, for verbose logging of events and payloads.
     */
    static boolean loggingEnabled;

    public void setLoggingEnabled(Context context, HashMap hashMap) {
        if (hashMap != null) {
            Boolean enabled = (Boolean) hashMap.get("enabled");
            // A missing value turns logging off; a value that is not a Boolean throws
            // ClassCastException.
            loggingEnabled = enabled == null ? false : enabled;
        }
    }

    // //////////////////////////////////public interface////////////////////////
    public void onSessionStart(Context context) {
        // Replaces any current session, so events logged from now on carry a new id.
        this.sessionId = generateSessionId();
    }

    public void onSessionEnd(Context context) {
        // Clearing the id makes the next logEvent start a fresh session.
        this.sessionId = null;
    }

    /**
     * Runs on the caller's thread. It builds the record and fixes its session here, so the session
     * in force at call time is recorded. Storage and any flush then go to the event executor,
     * whose single thread runs addEvent before flush in submission order. shouldFlush runs before
     * the queued addEvent, so its count can lag behind by the events still queued. If 50 tasks are
     * already waiting, execute throws RejectedExecutionException to the caller.
     */
    public void logEvent(final Context context, String eventId, Map<String, String> eventParams) {
        if (loggingEnabled) {
            Logger.verbose("KTPluginUMAnalytics", "logEvent," + "eventId=" + eventId + ",eventParams=" + eventParams);
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        final EventRecord event = new EventRecord(this.appKey, eventId, eventParams);
        if (this.sessionId == null) {
            this.sessionId = generateSessionId();
        }
        event.session = this.sessionId;
        getEventExecutor().execute(new Runnable() {
            @Override
            public void run() {
                addEvent(context, event);
            }
        });
        if (shouldFlush()) {
            getEventExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    flush(context);
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public static ThreadPoolExecutor getEventExecutor() {
        if (eventExecutor == null) {
            // Lazily creates one worker thread with a 50-slot queue. With core timeout allowed,
            // the thread exits after 15 idle seconds and is recreated on the next task. The SDK
            // check skips that call on API 8 and older, where the method does not exist.
            eventExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
            if (Build.VERSION.SDK_INT > 8) {
                eventExecutor.allowCoreThreadTimeOut(true);
            }
            eventExecutor.setThreadFactory(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-UMA");
                }
            });
        }
        return eventExecutor;
    }

    @SuppressLint("NewApi")
    public static ThreadPoolExecutor getNetworkExecutor() {
        if (networkExecutor == null) {
            // Same shape as the event executor but separate, so uploads run apart from event
            // storage and flushing.
            networkExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
            if (Build.VERSION.SDK_INT > 8) {
                networkExecutor.allowCoreThreadTimeOut(true);
            }
            networkExecutor.setThreadFactory(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-UMA-Net");
                }
            });
        }
        return networkExecutor;
    }

    public String generateSessionId() {
        // Joins the current time in milliseconds with appKey and deviceId before hashing, so calls
        // in different milliseconds give different ids.
        String time = System.currentTimeMillis() + appKey + deviceId;
        return Md5Utils.md5(time);
    }

    public void loadDeviceId(Context context) {
        deviceId = AppUtils.getDeviceId(context);
    }

    public UmengAnalytics() {
    }

    /**
     * Returns null for an empty key. A new instance is stored and then given its appKey, device id
     * and cache file name, so later calls with the same key share it.
     */
    public static UmengAnalytics getInstance(Context context, String appKey) {
        if (!TextUtils.isEmpty(appKey)) {
            if (instances == null) {
                instances = new Hashtable<String, UmengAnalytics>();
            }
            UmengAnalytics instance = instances.get(appKey);
            if (instance == null) {
                instance = new UmengAnalytics();
                instances.put(appKey, instance);
                instance.appKey = appKey;
                instance.loadDeviceId(context);
                instance.cacheFileName = Md5Utils.md5("elmetia_analytics_" + appKey);
            }
            return instance;
        } else {
            return null;
        }
    }

    // ////////////////////////////////logic methods/////////////////////////////

    public void addEvent(final Context context, final EventRecord event) {
        // A null event is ignored.
        if (event != null) {
            if (pendingEvents == null) {
                pendingEvents = new Vector<EventRecord>();
            }
            synchronized (pendingEvents) {
                pendingEvents.add(event);
            }
        }
    }

    /**
     * True when more than flushInterval ms have passed since lastFlushTime, or more than
     * flushThreshold events are pending. With the defaults that means 40001 ms or 31 events.
     */
    public boolean shouldFlush() {
        boolean intervalEnough = System.currentTimeMillis() - lastFlushTime > config.flushInterval;
        boolean quantityEnough = false;
        if (pendingEvents != null) {
            quantityEnough = pendingEvents.size() > config.flushThreshold;
        }
        return intervalEnough || quantityEnough;
    }

    /**
     * Reads the format saveEvents writes: an int count, then that many JSON strings in modified
     * UTF-8. Invalid records are skipped, and the file is deleted once read, so from then on the
     * caller holds the only copy. Returns null when there is no file or reading fails; after a
     * failed read the file stays in place.
     */
    public List<EventRecord> loadEvents(Context context) {
        List<EventRecord> result = null;
        File cacheFile = new File(context.getFilesDir() + File.separator + cacheFileName);
        if (cacheFile.exists()) {
            try {
                FileInputStream fin = context.openFileInput(cacheFileName);
                DataInputStream din = new DataInputStream(fin);
                int eventCount = din.readInt();
                List<EventRecord> records = new ArrayList<EventRecord>();
                for (int i = 0; i < eventCount; i++) {
                    String event = din.readUTF();
                    EventRecord record = new EventRecord();
                    record.loadFromJson(event);
                    if (record.valid) {
                        records.add(record);
                    }
                }
                fin.close();
                // clear cache
                cacheFile.delete();
                result = records;
            } catch (Exception e) {
                Logger.error("KTPluginUMAnalytics", "", e);
            }
        }
        return result;
    }

    /**
     * Overwrites the cache file with the given records in the format loadEvents reads. Returns
     * false for null or empty input or on any write error. writeUTF limits each record's JSON to
     * 65535 encoded bytes.
     */
    public boolean saveEvents(Context context, List<EventRecord> eventRecords) {
        if (eventRecords != null && !eventRecords.isEmpty()) {
            try {
                FileOutputStream fc = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                DataOutputStream dout = new DataOutputStream(fc);
                int eventCount = eventRecords.size();
                dout.writeInt(eventCount);
                for (int i = 0; i < eventCount; i++) {
                    String event = eventRecords.get(i).toJson().toString();
                    dout.writeUTF(event);
                }
                fc.flush();
                fc.close();
                return true;
            } catch (Exception e) {
                Logger.error("KTPluginUMAnalytics", "", e);
                return false;
            }
        }
        return false;
    }

    //////////////////////////////////build request/////////////////////////////
    public JSONObject buildHeader(Context context) {
        try {
            JSONObject header = new JSONObject();
            header.put("appkey", appKey);
            header.put("device_id", deviceId);
            header.put("mc", DeviceUtils.getMacAddress(context));
            header.put("sdk_type", "Android");
            header.put("sdk_subtype", "REST");
            header.put("sdk_version", "1.2");
            if (!TextUtils.isEmpty(channel)) {
                header.put("channel", channel);
            }
            header.put("app_version", DeviceUtils.getVersionName(context));
            return header;
        } catch (Exception e) {
            Logger.error("KTPluginUMAnalytics", "", e);
            return null;
        }
    }

    /**
     * Groups events by session in a Hashtable, then writes ekv as an array of one-key objects,
     * each mapping a session id to that session's upload records. For A and B in session s1 and C
     * in s2, ekv holds {s1:[A,B]} and {s2:[C]}, in Hashtable enumeration order rather than input
     * order. Returns null for null or empty input.
     */
    public JSONObject buildBody(Context context, List<EventRecord> events) {
        if (events != null && !events.isEmpty()) {
            Hashtable<String, ArrayList<EventRecord>> group = new Hashtable<String, ArrayList<EventRecord>>();
            for (EventRecord record : events) {
                String session = record.session;
                if (group.containsKey(session)) {
                    ArrayList<EventRecord> eventList = group.get(session);
                    eventList.add(record);
                } else {
                    ArrayList<EventRecord> eventList = new ArrayList<EventRecord>();
                    eventList.add(record);
                    group.put(session, eventList);
                }
            }
            try {
                JSONObject body = new JSONObject();
                JSONArray eventArray = new JSONArray();
                Enumeration<String> keys = group.keys();
                while(keys.hasMoreElements()){
                	String session = keys.nextElement();
                    ArrayList<EventRecord> eventList = group.get(session);
                    JSONArray ekv = new JSONArray();
                    for(EventRecord event:eventList){
                        ekv.put(event.toUploadJson());
                    }
                    JSONObject sessionJson = new JSONObject();
                    sessionJson.put(session, ekv);
                    eventArray.put(sessionJson);
                }
                body.put("ekv", eventArray);
                return body;
            } catch (Exception e) {
                Logger.error("KTPluginUMAnalytics", "", e);
            }
        }
        return null;
    }

    /**
     * buildHeader or buildBody may return null, and putting a null value removes the key, so the
     * payload can lack header or body.
     */
    public JSONObject buildPayload(Context context, List<EventRecord> events) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("header", buildHeader(context));
            payload.put("body", buildBody(context, events));
            return payload;
        } catch (Exception e) {
            Logger.error("KTPluginUMAnalytics", "", e);
            return null;
        }
    }

    // //////////////////////////////////system
    // methods///////////////////////////////////
    public synchronized void flush(final Context context) {
        try {
            lastFlushTime = System.currentTimeMillis();
            final Vector<EventRecord> events = new Vector<EventRecord>();
            // loadEvents deletes the cache file, so from here these events exist only in memory
            // until they are sent or saved again.
            List<EventRecord> loadEvents = loadEvents(context);
            if (loadEvents != null) {
                events.addAll(loadEvents);
            }
            // Copies and clears under the same lock addEvent uses, so an event added in between is
            // neither lost nor sent twice.
            synchronized (pendingEvents) {
                events.addAll(pendingEvents);
                pendingEvents.clear();
            }
            if (!events.isEmpty()) {
                // Offline, the whole batch, including the events just read from disk, goes back to
                // disk through persistEvents mode 1.
                if (!DeviceUtils.isNetworkAvailable(context)) {
                    persistEvents(context, events, 1);// cache
                } else {
                    try {
                        JSONObject payload = buildPayload(context, events);
                        // The system property "elmetia.umeng.url" (set by the server replacement)
                        // points the logs at that server.
                        String url = System.getProperty("elmetia.umeng.url", "https://alog.umeng.com/app_logs");
                        String content = payload.toString();
                        if (loggingEnabled) {
                            Logger.verbose("KTPluginUMAnalytics", content);
                        }
                        // Sends the payload as a form field named content on the network executor,
                        // and does not post the result to the main thread.
                        Request request = new Request();
                        request.postToMainThread = false;
                        request.putParam("content", content);
                        request.setUrl(url);
                        request.executor = getNetworkExecutor();
                        request.putHeader("Content-Type","application/x-www-form-urlencoded");
                        // Header value made of a fixed SDK tag, the app name and version, device
                        // brand-model and OS release, and the hashed app key, URL-encoded as
                        // UTF-8.
                        StringBuilder sdkBuilder = new StringBuilder("KTSDK/1.2 ");
                        sdkBuilder.append(DeviceUtils.getAppName(context));
                        sdkBuilder.append('/').append(DeviceUtils.getVersionName(context));
                        sdkBuilder.append(' ').append(Build.BRAND).append('-').append(Build.MODEL);
                        sdkBuilder.append('/').append(Build.VERSION.RELEASE);
                        sdkBuilder.append(' ').append(Md5Utils.md5(appKey));
                        request.putHeader("X-Umeng-Sdk", URLEncoder.encode(sdkBuilder.toString(),"utf-8"));
                        request.setPostType(1);
                        request.parser = JsonResponseParser.getInstance();
                        request.handler = new ResponseHandler() {
                            @Override
                            public boolean isSuccess(Request req, Response response, Object object) {
                                if (object != null && object instanceof JSONObject) {
                                    String success = ((JSONObject) object).optString("success");
                                    return "ok".equalsIgnoreCase(success);
                                }
                                return false;
                            }

                            @Override
                            public Object onSuccess(Request req, Response response, Object object) {
                                return null;
                            }

                            @Override
                            public Object onFailure(Request req, Response response, Object object) {
                                return null;
                            }
                        };
                        request.addListener(new RequestListenerAdapter() {
                            @Override
                            public void onResult(Request req, boolean success, Object resultObject, Object errorObject) {
                                // Success deletes the cache file. Failure calls persistEvents in
                                // mode 2, which writes nothing and only stamps lastFlushTime.
                                if (success) {
                                    clearCache(context);
                                } else {
                                    persistEvents(context, events, 2);
                                }
                            }
                        });
                        new ResponseDispatcher().enqueue(request);
                    } catch (Exception e) {
                        if (loggingEnabled) {
                            Logger.error("KTPluginUMAnalytics", "", e);
                        }
                        persistEvents(context, events, 2);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    ///////////////////persist methods/////////////////////////////
    public void persistEvents(final Context context, final Vector<EventRecord> events, int toPersist) {
        lastFlushTime = System.currentTimeMillis();
        if (toPersist == 1)// toPersist
        {
            final Vector<EventRecord> trimmed = trimEvents(context, events);
            getEventExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    saveEvents(context, trimmed);
                }
            });
        }
    }

    /**
     * Stamps lastFlushTime so the next interval starts now, then deletes the cache file if
     * present.
     */
    public void clearCache(Context context) {
        lastFlushTime = System.currentTimeMillis();
        File cacheFile = new File(context.getFilesDir() + File.separator + cacheFileName);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    ///////////////////trim methods/////////////////////////////
    public Vector<EventRecord> trimEvents(Context context, Vector<EventRecord> events){
        // Sorts and trims the given vector in place. Only a batch above maxStoredEvents is
        // touched: it is sorted oldest first, and trimBatchSize oldest events are removed per pass
        // until the size is at or under the limit. With the defaults, 230 events become 180 in one
        // pass.
        if (events != null && events.size() > config.maxStoredEvents) {
            Collections.sort(events, new Comparator() {
                @Override
                public int compare(Object ob1, Object ob2) {
                    return compareByTimestamp((EventRecord) ob1, (EventRecord) ob2);
                }

                public int compareByTimestamp(EventRecord o1, EventRecord o2) {
                    // Returns the sign of the difference rather than casting it to int, which
                    // could overflow.
                    long diff = o1.timestamp - o2.timestamp;
                    if (diff < 0)
                        return -1;
                    else if (diff > 0)
                        return 1;
                    return 0;
                }
            });
            while (events.size()>config.maxStoredEvents) {
                for (int i = 0; i < config.trimBatchSize; i++) {
                    events.remove(0);// remove the oldest event
                }
            }
        }
        return events;
    }
}
