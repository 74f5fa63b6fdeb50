/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the key-value store that the native game
 * writes (UserDefault), kept in the app's preferences as the engine does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

	private static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}
}
