/*
 * Saves the application context once, in onCreate, and hands it out statically; getContextObject
 * returns null if it is called before the application's onCreate has run.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;

/**
 * The game's application: keeps the application context for the static helpers that have none.
 */
public class CaveApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContextObject() {
		return sContext;
	}
}
