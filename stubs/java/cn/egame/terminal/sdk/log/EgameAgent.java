/*
 * Stand-in for the China Telecom egame statistics agent (analytics service; not part of this
 * project): only the members the game calls. Each event is logged.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class EgameAgent {

	public static void onEvent(Context context, String event) {
		Log.d("EgameAgent", event);
	}

	public static void onEvent(Context context, String event, HashMap<String, String> data) {
		Log.d("EgameAgent", event + " " + data);
	}
}
