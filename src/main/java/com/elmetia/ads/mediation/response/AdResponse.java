/*
 * Parses the mediation server's ad response into AdItems. The top-level object supplies a network
 * code, HTTP headers and a list of report replacements. These are shared by reference across every
 * item parsed from its ads array, and each item then reads its own content, type and tracking URL
 * lists. Macro.resolve later replaces a macro's key in a tracking URL with either the macro's
 * fixed value or a device and locale value taken from a static map filled on first use.
 */
package com.elmetia.ads.mediation.response;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elmetia.common.AppUtils;
import com.elmetia.model.JsonParsable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse implements JsonParsable {
    /**
     * The list is synchronized, and its contents are replaced each time fromJSON parses an ads
     * array.
     */
    public List<AdItem> ads = Collections.synchronizedList(new ArrayList<AdItem>());

    @Override
    public void fromJSON(JSONObject obj, String type) {
        if (obj == null) return;

        JSONArray ads = obj.optJSONArray("ads");
        // Without an ads array the current list stays as it is. With one, the list is cleared only
        // after the headers are read.
        if (ads != null) {
            String network = obj.optString("network_code");
            Map<String, String> headers = null;
            JSONObject headersObj = obj.optJSONObject("http_headers");
            // headers stays null when the key is absent; each value is read with optString.
            if (headersObj != null) {
                headers = new HashMap<String, String>();
                Iterator<String> keys = headersObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headersObj.optString(key);
                    headers.put(key, value);
                }
            }

            this.ads.clear();

            List<AdItem.Macro> replacements = null;
            JSONArray replacementsArray = obj.optJSONArray("report_replacements");
            // An empty array leaves replacements null, the same as a missing one. A null entry
            // still adds a Macro, left with default fields, because Macro.fromJSON ignores null.
            if (replacementsArray != null && replacementsArray.length() > 0) {
                int n = replacementsArray.length();
                replacements = new ArrayList<AdItem.Macro>(n);
                for (int i = 0; i < n; i++) {
                    AdItem.Macro macro = new AdItem.Macro();
                    JSONObject macroObj = replacementsArray.optJSONObject(i);
                    macro.fromJSON(macroObj, null);
                    replacements.add(macro);
                }
            }

            for (int i = 0, n = ads.length(); i < n; i++) {
                AdItem item = new AdItem();
                // The shared fields are set before item.fromJSON, which never overwrites them. A
                // null entry in ads still adds an item that carries only these shared fields.
                item.networkCode = network;
                item.headers = headers;
                item.replacements = replacements;
                item.fromJSON(ads.optJSONObject(i), null);
                this.ads.add(item);
            }
        }
    }

    public static class AdItem implements JsonParsable {
        public String networkCode;

        public Map<String, String> headers;
        public int adType;
        public String title;
        public String description;
        public String extraText;
        public String cta;
        public String landingUrl;
        public String imageUrl;
        public String iconUrl;
        public int rating;
        public boolean inAppOpen;
        public List<Macro> replacements;

        public List<String> loadUrls;
        public List<String> showUrls;
        public List<String> clickUrls;

        public long timestamp;

        @Override
        public void fromJSON(JSONObject obj, String s) {
            if (obj == null) return;

            // The content fields are set only when a content object is present. optString yields
            // an empty string for any key that is missing.
            JSONObject meta = obj.optJSONObject("content");
            if (meta != null) {
                title = meta.optString("title");
                description = meta.optString("description");
                landingUrl = meta.optString("landing_url");
                cta = meta.optString("cta");
                iconUrl = meta.optString("icon");
                imageUrl = meta.optString("image");
                rating = meta.optInt("rating");
                extraText = meta.optString("extra_text");
                inAppOpen = meta.optBoolean("inapp_open");
            }

            adType = obj.optInt("ad_type");

            // The load URLs come from the load_over key.
            loadUrls = AppUtils.toStringList(obj.optJSONArray("load_over"));
            showUrls = AppUtils.toStringList(obj.optJSONArray("show_urls"));
            clickUrls = AppUtils.toStringList(obj.optJSONArray("click_urls"));

            // Records the time of parsing, not a time taken from the server.
            timestamp = System.currentTimeMillis();
        }

        public static class Macro implements JsonParsable {
            /**
             * Static, so all macros share one lookup table, which is filled only when it is empty.
             */
            public static Map<String, String> macros = Collections.synchronizedMap(new HashMap<String, String>());
            public String key;
            public String value;
            public int type;

            @Override
            public void fromJSON(JSONObject obj, String s) {
                if (obj != null) {
                    key = obj.optString("key");
                    value = obj.optString("value");
                    type = obj.optInt("type");
                }
            }

            /**
             * The lock is per instance, while the macros map is static and guarded by its own
             * synchronized wrapper.
             */
            public synchronized String resolve(Context context, String text) {
                String replacement;
                // A non-empty fixed value always takes precedence over the lookup table.
                if (!TextUtils.isEmpty(value)) {
                    replacement = value;
                } else {
                    // The table is filled once, on the first lookup, so later changes to the
                    // locale are not reflected.
                    if (macros.isEmpty()) {
                        macros.put("$DEVICE_ID", AppUtils.getDeviceId(context));
                        macros.put("$COUNTY", Locale.getDefault().getCountry());
                        macros.put("$LANG", Locale.getDefault().getLanguage());
                        macros.put("$MODEL", Build.MODEL);
                        macros.put("$OS", "android");
                        macros.put("$OS_VERSION", Build.VERSION.RELEASE);
                    }

                    replacement = macros.get(key);
                    // $TS is computed again on every call: type 1 gives seconds and any other type
                    // gives milliseconds. For example, a now of 12345 ms yields 12 for type 1.
                    if ("$TS".equals(key)) {
                        long now = System.currentTimeMillis();
                        replacement = String.valueOf(type == 1 ? (now / 1000) : now);
                    }
                }
                // A missing or empty replacement leaves the text unchanged. Otherwise every
                // literal occurrence of the key is replaced.
                return TextUtils.isEmpty(replacement) ? text : text.replace(key, replacement);
            }
        }
    }
}
