/*
 * Reads and writes the SDK's private SharedPreferences. Only loadString can name another file
 * (null means the default one); saveString, the clear methods and getEditor always use the default
 * file.
 */
package com.elmetia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

/** The SDK's preferences ("elmetia" unless a file is named). */
public class Persistence {
	public static final String NAME = "elmetia";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void commitAsync(SharedPreferences.Editor editor) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a value saved here is readable immediately.
		editor.apply();
	}

	public static String loadString(Context context, String file, String key, String def) {
		if (context == null) return def;
		return context.getSharedPreferences(file == null ? NAME : file, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void saveString(Context context, String key, String value) {
		if (context != null) commitAsync(getEditor(context).putString(key, value));
	}

	public static void clearAll(Context context) {
		// commit() writes synchronously, so the file is empty on disk when this returns.
		getEditor(context).clear().commit();
	}

	/** Clears every key but those listed. */
	public static void clearExcept(Context context, List<String> keep) {
		SharedPreferences.Editor editor = getEditor(context);
		// All removals collect on one editor and land in a single commit; a null keep list removes
		// every key.
		for (Map.Entry<String, ?> e : getPreferences(context).getAll().entrySet()) {
			if (keep == null || !keep.contains(e.getKey())) editor.remove(e.getKey());
		}
		editor.commit();
	}
}
