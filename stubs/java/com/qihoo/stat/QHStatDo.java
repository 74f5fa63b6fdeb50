/*
 * Stand-in for the Qihoo 360 game statistics SDK (analytics service; not part of this project):
 * only the members the game calls. Each event is logged and kept, in order, in events.
 */
package com.qihoo.stat;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QHStatDo {

	public static final List<String> events = new CopyOnWriteArrayList<>();

	private static void event(String e) {
		events.add(e);
		Log.d("QHStatDo", e);
	}

	public static void startLevel(String level) { event("startLevel " + level); }
	public static void finishLevel(String level) { event("finishLevel " + level); }
	public static void failLevel(String level, String reason) { event("failLevel " + level + " " + reason); }
	public static void pay(int cash, int coin, int source) { event("pay " + cash + " " + coin + " " + source); }
	public static void use(String name, int number, int coin) { event("use " + name + " " + number + " " + coin); }
	public static void role(String name) { event("role " + name); }
}
