/*
 * Wraps one scrollable child. onInterceptTouchEvent takes over a downward drag that starts while
 * the child is at its top. onTouchEvent starts a refresh when the finger is lifted after a full
 * pull. refresh calls the listener only when no refresh is running and minInterval has passed
 * since the last one. finishRefresh must be called to allow the next refresh.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a list; pulling it down from its top (or refresh()) asks the listener for new content, at
 * most once per minimum interval, until finishRefresh().
 */
public class PullRefreshView extends FrameLayout {

	public interface PullRefreshViewListener {
		/** New content is wanted. */
		void scheduleNext();
	}

	PullRefreshViewListener listener;
	boolean refreshing;
	/**
	 * 0 by default, which means no wait between refreshes.
	 */
	long minInterval;
	long lastRefresh;
	float downY;
	/**
	 * Six times the system touch slop. Intercepting starts at a third of it, and a refresh needs
	 * all of it.
	 */
	final int pullDistance;

	public PullRefreshView(Context context) {
		this(context, null);
	}

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
	}

	public void setOnPullRefreshViewListener(PullRefreshViewListener l) {
		listener = l;
	}

	public void setMinRefreshInterval(long ms) {
		minInterval = ms;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Starts a refresh, unless one runs or the last began less than the minimum interval ago. */
	public void refresh() {
		long now = System.currentTimeMillis();
		// With minInterval 30000 and the last refresh at 100000, a call at 120000 is ignored
		// because 20000 < 30000. lastRefresh starts at 0, so the first call passes.
		if (refreshing || now - lastRefresh < minInterval) return;
		refreshing = true;
		lastRefresh = now;
		// refreshing stays true even with no listener, until finishRefresh.
		if (listener != null) listener.scheduleNext();
	}

	public void finishRefresh() {
		refreshing = false;
	}

	boolean atTop() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		// With no child, the view counts as at its top. Otherwise the child must be unable to
		// scroll further up.
		return child == null || !child.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down is always seen here first. Its y is kept because later events, including the up
		// in onTouchEvent, measure from it.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
		// Only a downward move takes the gesture from the child. Upward moves and moves in a
		// scrolled list stay with the child.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && atTop() && ev.getY() - downY > pullDistance / 3;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY >= pullDistance) refresh();
		// Returning true keeps the rest of the gesture coming, so the up can be measured.
		return true;
	}
}
