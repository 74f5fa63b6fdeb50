/*
 * A single Runnable reposts itself on a main-looper Handler while running is true; start and stop
 * only toggle that flag and the pending post, so every callback runs on the main thread.
 */
package com.elmetia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds on the main looper: onStarted, then onTick every step seconds with the seconds
 * left (seconds gone when endless), then onFinished. A total of -1 runs until stop().
 */
public class CountdownTimer {
	public interface Listener {
		void onStarted(CountdownTimer timer);

		void onTick(CountdownTimer timer, int seconds);

		void onFinished(CountdownTimer timer);
	}

	final int total, step;
	int elapsed;
	boolean running;
	Listener listener;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			elapsed += step;
			// With total 10 and step 3, the ticks report 7, 4 and 1, then at 12 seconds a final 0
			// and onFinished; a total of 0 finishes on the first tick.
			if (total >= 0 && elapsed >= total) {
				running = false;
				if (listener != null) listener.onTick(CountdownTimer.this, 0);
				if (listener != null) listener.onFinished(CountdownTimer.this);
				return;
			}
			if (listener != null) listener.onTick(CountdownTimer.this, total < 0 ? elapsed : total - elapsed);
			handler.postDelayed(this, step * 1000L);
		}
	};

	public CountdownTimer(int total, int step) {
		this.total = total;
		// A step of 0 or less becomes 1, so the delay is never zero.
		this.step = Math.max(1, step);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start() {
		// stop first removes any pending tick, so a restart does not run two chains.
		stop();
		elapsed = 0;
		running = true;
		if (listener != null) listener.onStarted(this);
		handler.postDelayed(tick, step * 1000L);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	public boolean isRunning() {
		return running;
	}
}
