/*
 * Holds one analytics event (its id, string parameters, creation time and session) and converts it
 * between three forms. The constructor builds it from a live call. loadFromJson and toJson
 * round-trip it through the JSON form kept on disk. toUploadJson flattens it into the compact form
 * sent to the server. The valid flag is cleared when parsing fails, and both toJson and the loader
 * in UmengAnalytics check it, so a stored record that cannot be parsed is dropped rather than
 * saved again.
 */
package com.elmetia.analytics.umeng;

import android.text.TextUtils;

import com.elmetia.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

//////////////////////////////////EventRecord /////////////////////////////
public class EventRecord {
    /**
     * Stays true unless loadFromJson throws; toJson returns null for an invalid record.
     */
    boolean valid = true;

    String eventId;

    Hashtable<String, String> params;

    long timestamp;

    @Deprecated
    long duration;

    String session;

    EventRecord(){}

    /**
     * Copies the caller's map entry by entry into a fresh Hashtable, so later changes to that map
     * do not alter the event. Hashtable rejects null keys and values, so a map holding a null
     * throws here. The timestamp is the current time in milliseconds.
     */
    EventRecord(String session, String eventId, Map<String, String> params) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
        if (params != null) {
            this.params = new Hashtable<String, String>();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                this.params.put(key, value);
            }
        }
    }

    /**
     * Null or empty input leaves every field at its default. Missing keys fall back to the
     * optString and optLong defaults (empty string, 0), and each parameter value is read as a
     * string. Any exception marks the record invalid.
     */
    void loadFromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                this.session = obj.optString("session");
                this.eventId = obj.optString("eventId");
                this.duration = obj.optLong("duration");
                this.timestamp = obj.optLong("timestamp");
                JSONObject paramObj = obj.optJSONObject("params");
                if (paramObj != null) {
                    this.params = new Hashtable<String, String>();
                    Iterator<String> iterator = paramObj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = paramObj.optString(key);
                        this.params.put(key, value);
                    }
                }
            } catch (Exception e) {
                valid = false;
            }
        }
    }

    JSONObject toJson() {
        try {
            if (valid) {
                JSONObject obj = new JSONObject();
                obj.put("session", this.session);
                obj.put("eventId", this.eventId);
                obj.put("duration", this.duration);
                obj.put("timestamp", this.timestamp);
                if (this.params != null) {
                    JSONObject paramObj = new JSONObject();
                    Enumeration<String> keys = this.params.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        paramObj.put(key, this.params.get(key));
                    }
                    obj.put("params", paramObj);
                }
                return obj;
            }
        } catch (Exception e) {

        }
        return null;
    }
    
    /**
     * Unlike toJson, this ignores valid, leaves out session and duration, and writes parameters as
     * top-level keys beside id and ts, so a parameter named id or ts replaces that field.
     */
    JSONObject toUploadJson(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", this.eventId);
            obj.put("ts", this.timestamp);
            if (this.params != null) {
                Enumeration<String> keys = this.params.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    obj.put(key, this.params.get(key));
                }
            }
            return obj;
        } catch (Exception e) {
            Logger.error("KTUMEvent", "", e);
        }
        return null;
    }
}
