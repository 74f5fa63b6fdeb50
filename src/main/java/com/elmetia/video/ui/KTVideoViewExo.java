/*
 * VideoView subclass that maps play, stop and release onto start, stopPlayback and suspend, and
 * returns itself as its view. getBufferedPosition derives a time from the duration and the
 * buffered percentage.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * Stand-in for the player view over an outside player engine: the platform's VideoView plays
 * here, under the names the player page calls.
 */
public class KTVideoViewExo extends VideoView {

	public KTVideoViewExo(Context context) {
		super(context);
	}

	public KTVideoViewExo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getView() {
		return this;
	}

	public void play() {
		start();
	}

	public void stop() {
		stopPlayback();
	}

	public void release() {
		suspend();
	}

	/** Milliseconds of the video buffered so far. */
	public long getBufferedPosition() {
		// The cast to long comes before the multiplication, so the product cannot overflow int: a
		// 120000 ms video buffered to 50% gives 60000.
		return (long) getDuration() * getBufferPercentage() / 100;
	}
}
