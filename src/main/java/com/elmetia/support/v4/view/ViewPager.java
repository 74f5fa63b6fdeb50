/*
 * populate keeps Page records (a position plus the adapter's key) for at most three positions
 * around current, destroying pages outside that window and instantiating missing ones; setAdapter,
 * setCurrentItem and adapter data changes all end there. Every child is stacked full size at the
 * origin and only the current page is visible, so changing pages needs no scrolling. A swipe is
 * judged only by its horizontal distance from the down point and moves one page.
 */
package com.elmetia.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows one page of its adapter at a time, full size; a horizontal swipe or setCurrentItem moves to
 * another page, and the listener hears the page selected. Only the current page and its neighbours
 * are kept as views.
 */
public class ViewPager extends ViewGroup {

	/** Hears the page that became current. */
	public interface OnPageChangeListener {
		void onPageSelected(int position);
	}

	static class Page {
		int position;
		Object key;
	}

	PagerAdapter adapter;
	int current;
	OnPageChangeListener listener;
	final ArrayList<Page> pages = new ArrayList<Page>();
	float downX;
	final int touchSlop;
	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}
	};

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	public void setAdapter(PagerAdapter newAdapter) {
		// The old adapter's pages are destroyed before the switch so its views leave the
		// container; the new adapter starts at page 0 without telling the listener.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			for (Page p : pages) adapter.destroyItem(this, p.position, p.key);
			pages.clear();
		}
		adapter = newAdapter;
		current = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			populate();
		}
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() == 0) return;
		// Clamped to the adapter's range: with 5 pages, 7 becomes 4 and -2 becomes 0; populate
		// runs even when the item did not change.
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != current;
		current = item;
		populate();
		if (changed && listener != null) listener.onPageSelected(item);
	}

	public void setOnPageChangeListener(OnPageChangeListener l) {
		listener = l;
	}

	void dataSetChanged() {
		for (Page p : new ArrayList<Page>(pages)) {
			if (adapter.getItemPosition(p.key) == PagerAdapter.POSITION_NONE || p.position >= adapter.getCount()) {
				adapter.destroyItem(this, p.position, p.key);
				pages.remove(p);
			}
		}
		// Example: current 4 and a count shrinking to 2 gives current 1; an empty adapter gives 0,
		// and populate then creates nothing.
		if (current >= adapter.getCount()) current = Math.max(0, adapter.getCount() - 1);
		populate();
	}

	/** Keeps the pages current-1..current+1 and drops the others. */
	void populate() {
		int count = adapter.getCount();
		for (Page p : new ArrayList<Page>(pages)) {
			if (Math.abs(p.position - current) > 1) {
				adapter.destroyItem(this, p.position, p.key);
				pages.remove(p);
			}
		}
		// At the ends the window shrinks: with 5 pages and current 0 only pages 0 and 1 exist;
		// with count 0 the loop never runs.
		for (int i = Math.max(0, current - 1); i <= Math.min(count - 1, current + 1); i++) {
			if (find(i) == null) {
				Page p = new Page();
				p.position = i;
				p.key = adapter.instantiateItem(this, i);
				pages.add(p);
			}
		}
		requestLayout();
		invalidate();
	}

	Page find(int position) {
		for (Page p : pages) if (p.position == position) return p;
		return null;
	}

	int positionOf(View child) {
		for (Page p : pages) if (adapter.isViewFromObject(child, p.key)) return p.position;
		return -1;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// INVISIBLE rather than GONE keeps the neighbours laid out and ready; a child matching
			// no page key gets position -1 and stays hidden.
			boolean shown = adapter != null && positionOf(child) == current;
			child.setVisibility(shown ? VISIBLE : INVISIBLE);
			child.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// downX is recorded here too because once the pager intercepts mid-gesture, onTouchEvent
		// never sees the down event; taps and short moves pass through to the page.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			// A finger moving left (dx negative) goes to the next page: down at 300 and up at 100
			// gives dx -200, so current+1 when that exceeds the slop.
			if (Math.abs(dx) > touchSlop) setCurrentItem(current + (dx < 0 ? 1 : -1));
			return true;
		default:
			return true;
		}
	}
}
