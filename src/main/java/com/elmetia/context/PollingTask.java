/*
 * Base for a repeating query run on the main looper. Subclasses implement doQuery and isReady and
 * call scheduleNext to queue the next poll after AppConfig's request timeout.
 */
package com.elmetia.context;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmetia.util.Logger;

public abstract class PollingTask {
	
	public String tag;
	public boolean paused;

	public Handler handler = null;

	public PollingTask() {
		
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				poll();
			}
		};
	}

	public void scheduleNext() {
		handler.sendEmptyMessageDelayed(0, AppConfig.getRequestTimeout());
	}

	public void poll() {
		// A pending message means a poll is already queued, so this skips rather than querying
		// twice. stop sets paused and removes that message.
		if (!paused && isReady() && NotificationManager.isActive() && !handler.hasMessages(0)) {
			doQuery();
		}
	}

	public synchronized void start() {
		paused = false;
		poll();
		Logger.debug(tag, "data query started!");
	}

	public abstract void doQuery();

	public void refresh() {
		if (isReady() && NotificationManager.isActive()) {
			start();
		} else {
			stop();
		}
	}

	public abstract boolean isReady();

	public void stop() {
		paused = true;
		if (handler != null) handler.removeMessages(0);
		Logger.debug(tag, "data query stopped!");
	}
}
