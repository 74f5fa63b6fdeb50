/*
 * Sets the app's display locale from a saved language and country, and resolves requested language
 * tags through two JSON tables read from the raw resource kt_language. loadLanguages must run
 * first to fill languages and mappings; until then resolveLocale returns null and setLanguage
 * fails. setLanguage maps a tag through mappings to a key, looks that key up in languages, updates
 * the Resources configuration and saves the codes that applySavedLocale reads back on the next
 * start.
 */
package com.elmetia.context;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocaleManager {

    /**
     * Objects keyed by a language key, each value holding languageCode, regionCode and scriptCode;
     * null until loadLanguages succeeds.
     */
    public static JSONArray languages;
    /**
     * Objects that map a requested tag, matched ignoring case, to a key of languages.
     */
    public static JSONArray mappings;

    public static class LocaleInfo{
        String regionCode;
        String languageCode;
        String scriptCode;

        /**
         * optString turns missing fields into empty strings, so callers test them with
         * TextUtils.isEmpty rather than against null.
         */
        public void parse(JSONObject json){
            if(json != null){
                languageCode = json.optString("languageCode");
                regionCode = json.optString("regionCode");
                scriptCode = json.optString("scriptCode");
            }
        }
    }

    public static void applySavedLocale(Context context){
        if(context == null){
            return;
        }
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Both values come through SdkCore's current context, not the argument. An empty language
        // leaves the configuration as it is, and an empty country gives a language-only locale.
        String localeString = Persistence.loadString(SdkCore.getCurrentContext(), null, "kt_language", null);
        String country = Persistence.loadString(SdkCore.getCurrentContext(), null, "kt_country", "");
        if(!TextUtils.isEmpty(localeString)){
            if(TextUtils.isEmpty(country)){
                conf.locale = new Locale(localeString);
            }
            else{
                conf.locale = new Locale(localeString, country);
            }
            res.updateConfiguration(conf, dm);
        }
    }

    public static void loadLanguages(Context context){
        applySavedLocale(context);
        try{
            Resources res = context.getResources();
            int fileId = res.getIdentifier("kt_language", "raw", context.getPackageName());
            InputStream languageStream = res.openRawResource(fileId);
            // The whole resource is read in one call sized by available(). Any failure, including
            // a missing resource, is logged and leaves the earlier tables in place.
            int size = languageStream.available();
            byte[] buf = new byte[size];
            languageStream.read(buf);
            languageStream.close();
            String languageStr = new String(buf, "utf-8");
            JSONObject jsonObject = new JSONObject(languageStr);
            languages = jsonObject.getJSONArray("languages");
            mappings = jsonObject.getJSONArray("mapping");
        }catch(Exception ex){
            Logger.error("", "", ex);
        }
    }

    public static boolean setLanguage(String lang){
        if(TextUtils.isEmpty(lang)){
            return false;
        }

        // drop the last "-" part until a known locale is found
        LocaleInfo localeInfo = null;
        // For "zh-Hant-TW" the loop tries "zh-Hant-TW", then "zh-Hant", then "zh", and stops at
        // the first tag that resolves or when no "-" is left.
        do
        {
            localeInfo = resolveLocale(lang);
            if(localeInfo != null){
                break;
            }
            else{
                int pos = lang.lastIndexOf("-");
                if(pos == -1){
                    break;
                }
                lang = lang.substring(0, pos);
            }
        }while(true);

        // A match with an empty languageCode fails just like no match.
        if(localeInfo == null || TextUtils.isEmpty(localeInfo.languageCode)){
            return false;
        }


        Context context = SdkCore.getCurrentContext();
        if(context == null){
            return false;
        }
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        if(TextUtils.isEmpty(localeInfo.regionCode)){
            conf.locale = new Locale(localeInfo.languageCode);
        }
        else{
            conf.locale = new Locale(localeInfo.languageCode, localeInfo.regionCode);
        }
        res.updateConfiguration(conf, dm);
        // This saved pair is what applySavedLocale restores; an empty regionCode is stored as it
        // is.
        Persistence.saveString(SdkCore.getCurrentContext(), "kt_language", localeInfo.languageCode);
        Persistence.saveString(SdkCore.getCurrentContext(), "kt_country", localeInfo.regionCode);
        return true;
    }

    public static LocaleInfo resolveLocale(String langCode){
        if(!TextUtils.isEmpty(langCode)){
            String languageCode = mapToLanguageCode(langCode);
            if(!TextUtils.isEmpty(languageCode)){
                return findLanguageInfo(languageCode);
            }
        }
        return null;
    }

    /**
     * Returns the value of the first key, in table order, that equals langCode ignoring case.
     * Returns null when mappings is unset or nothing matches; a malformed entry is logged and
     * skipped.
     */
    public static String mapToLanguageCode(String langCode){
        if(mappings != null){
            for(int i = 0; i < mappings.length(); i++){
                try{
                    JSONObject mapping = mappings.optJSONObject(i);
                    if(mapping != null){
                        Iterator<String> it = mapping.keys();
                        while(it.hasNext()){
                            String key = it.next();
                            if(langCode.equalsIgnoreCase(key)){
                                return mapping.getString(key);
                            }
                        }
                    }
                }catch(Exception ex){
                    Logger.error("", "", ex);
                }
            }
        }
        return null;
    }

    /**
     * Uses the first entry that has an object under langCode, with exact case; returns null
     * otherwise.
     */
    public static LocaleInfo findLanguageInfo(String langCode){
        if(languages != null){
            for(int i = 0; i < languages.length(); i++){
                try{
                    JSONObject langList = languages.optJSONObject(i);
                    if(langList != null && langList.optJSONObject(langCode) != null){
                        LocaleInfo locale = new LocaleInfo();
                        locale.parse(langList.optJSONObject(langCode));
                        return locale;
                    }
                }catch(Exception ex){
                    Logger.error("", "", ex);
                }
            }
        }
        return null;
    }
}
