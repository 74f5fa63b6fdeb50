/*
 * Base class for a page on a FlipperController. Subclasses override the hooks. ensureView builds
 * the view once, running onCreateView, onViewCreated and onAttachContext in that order. onResume
 * and onPause pass the new state on to the top page of each attached child controller. initialize
 * marks the page destroyed and detaches every child controller, closing all their pages.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * One page on a FlipperController's stack. The controller builds its view (onCreateView,
 * onViewCreated, onAttachContext), shows it and resumes it on top, pauses and hides it when covered,
 * and tears it down with initialize when it leaves. loadMessages is the back key.
 */
public class PageContent {
	/**
	 * Null until ensureView first runs.
	 */
	public View rootView;
	public Context context;
	public boolean destroyed;
	/**
	 * Starts true, so a child controller's top page counts as paused until the first onResume
	 * reaches it.
	 */
	public boolean paused = true;
	public FlipperController host;
	/** Controllers inside this page (panels, tabs): their pages pause, resume and close with it. */
	final ArrayList<FlipperController> children = new ArrayList<FlipperController>();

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
		for (FlipperController c : children) {
			PageContent top = c.getCurrentPage();
			// Only the top page of each child resumes, and only if it is paused, so a second
			// onResume does not resume it twice.
			if (top != null && top.isPaused()) top.onResume(context);
		}
	}

	public void onPause(Context context) {
		paused = true;
		for (FlipperController c : children) {
			PageContent top = c.getCurrentPage();
			if (top != null && !top.isPaused()) top.onPause(context);
		}
	}

	public void attachController(FlipperController controller) {
		// A controller is held once, however often it is attached.
		if (!children.contains(controller)) children.add(controller);
	}

	/** The controller leaves this page, and its pages close. */
	public void detachController(FlipperController controller) {
		// remove returns true only for an attached controller, so closeAll runs once and detaching
		// twice does nothing.
		if (children.remove(controller)) controller.closeAll(context, null, null);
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
		// Iterates over a copy because detachController removes from children, which would break
		// iteration over the list itself.
		for (FlipperController c : new ArrayList<FlipperController>(children)) detachController(c);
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
			// All three hooks run only on the first call. Later calls return the same rootView,
			// even with a different context.
			onAttachContext(context);
		}
		return rootView;
	}
}
