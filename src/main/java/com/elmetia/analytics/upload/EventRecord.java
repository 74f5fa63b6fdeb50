/*
 * Holds one analytics event as a key, a time in seconds, an id and a map of string values, and
 * converts it to and from JSON. The constructor that takes a key fills it from live data, while
 * the empty constructor plus parseJson rebuild it from stored text. Both directions use the keys
 * record_key, timestamp, uniq and kv, so toJson output parses back into the same fields.
 */
package com.elmetia.analytics.upload;

import android.text.TextUtils;

import com.elmetia.login.LoginManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventRecord {
    /**
     * Cleared only when parseJson throws; toJson then returns null and loadRecords drops the
     * record.
     */
    boolean valid = true;
    String recordKey;
    long timestamp;
    String uniqueId;
    Hashtable<String, String> keyValues;

    EventRecord() {
    }

    EventRecord(String key, Map<String, Object> extras) {
        recordKey = key;
        // Seconds since the epoch, e.g. 12345678 ms becomes 12345.
        timestamp = System.currentTimeMillis() / 1000L;
        // Milliseconds as text from a second clock read, so records built in the same millisecond
        // share this id.
        uniqueId = String.valueOf(System.currentTimeMillis());
        keyValues = new Hashtable<String, String>();
        // Put before the extras, so an extra named login_status replaces it.
        keyValues.put("login_status", LoginManager.isLoggedIn() ? "1" : "0");
        if (extras != null) {
            Iterator i = extras.keySet().iterator();
            while (i.hasNext()) {
                String k = (String) i.next();
                Object o = extras.get(k);
                // Hashtable rejects null values, so null extras are skipped.
                if (o != null)
                    keyValues.put(k, o.toString());
            }
        }
    }

    void parseJson(String content) {
        if (TextUtils.isEmpty(content))
            return;

        try {
            JSONObject j = new JSONObject(content);
            recordKey = j.optString("record_key");
            timestamp = j.optLong("timestamp");
            uniqueId = j.optString("uniq");
            JSONObject kv = j.optJSONObject("kv");
            if (kv != null) {
                keyValues = new Hashtable<String, String>();
                Iterator<String> i = kv.keys();
                while (i.hasNext()) {
                    String k = i.next();
                    String v = kv.optString(k);
                    keyValues.put(k, v);
                }
            }
        } catch (Exception e) {
            valid = false;
        }
    }

    JSONObject toJson() {
        try {
            if (valid) {
                JSONObject json = new JSONObject();
                json.put("record_key", recordKey);
                json.put("timestamp", timestamp);
                json.put("uniq", uniqueId);
                if (keyValues != null) {
                    JSONObject j = new JSONObject();
                    Enumeration<String> e = keyValues.keys();
                    while (e.hasMoreElements()) {
                        String k = e.nextElement();
                        j.put(k, keyValues.get(k));
                    }
                    json.put("kv", j);
                }
                return json;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
