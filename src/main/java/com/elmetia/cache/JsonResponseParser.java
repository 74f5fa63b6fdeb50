/*
 * Decodes a response body as UTF-8 and parses it as a JSON object, returning null when there is no
 * response or no data, or when the text is not a JSON object.
 */
package com.elmetia.cache;

import com.elmetia.util.Logger;

import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser {

    public static JsonResponseParser instance;

    public static synchronized JsonResponseParser getInstance() {
        if (instance == null) {
            instance = new JsonResponseParser();
        }
        return instance;
    }

    @Override
    public Object parse(Request request, Response response) {
        if (response != null && response.data != null) {
            try {
                String s = new String(response.data, "utf-8");
                if (Logger.loggable) {
                    Logger.verbose("KTNetJSONParser", ("[parsejson]:\n" + s));
                }
                // A top-level JSON array or malformed text throws here; the exception is logged
                // and null is returned.
                JSONObject json = new JSONObject(s);
                return json;
            } catch (Exception e) {
                Logger.error("KTNetJSONParser", "", e);
            }
        }
        return null;
    }

}
