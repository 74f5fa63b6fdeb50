package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One page on a FlipperController's stack. The controller builds its view (onCreateView,
 * onViewCreated, onAttachContext), shows it and resumes it on top, pauses and hides it when covered,
 * and tears it down with initialize when it leaves. loadMessages is the back key.
 */
public class PageContent {
	public View rootView;
	public Context context;
	public boolean destroyed;
	public boolean paused = true;
	public FlipperController host;

	public PageContent(Context context) {
		this.context = context;
	}

	/** Builds the page's view (once). */
	public View onCreateView(Context context) {
		return new FrameLayout(context);
	}

	public void onViewCreated(Context context, View view) {
	}

	public void onAttachContext(Context context) {
	}

	public void onResume(Context context) {
		paused = false;
	}

	public void onPause(Context context) {
		paused = true;
	}

	/** Made visible on top of its controller. */
	public void show() {
	}

	/** Covered by another page. */
	public void hide() {
	}

	/** The page leaves for good: its teardown. */
	public void initialize(Context context) {
		destroyed = true;
	}

	/** The back key: by default the page leaves its controller. */
	public void loadMessages(Context context) {
	}

	public void onHidden(Context context) {
	}

	public void onDetached(Context context) {
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isPaused() {
		return paused;
	}

	/** The controller the page is on. */
	public FlipperController getDefaultNavigator() {
		return host;
	}

	public void setHost(FlipperController host) {
		this.host = host;
	}

	/** The page's view, built on first use. */
	public View ensureView(Context context) {
		if (rootView == null) {
			rootView = onCreateView(context);
			onViewCreated(context, rootView);
			onAttachContext(context);
		}
		return rootView;
	}
}
