/*
 * Subclasses create and destroy pages and match views to their keys. notifyDataSetChanged fans out
 * through the shared observable to every registered DataSetObserver, and that is how ViewPager
 * learns to rebuild its pages.
 */
package com.elmetia.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;

/**
 * The pages of a ViewPager (the SDK's own small copy of the support library's pager): the adapter
 * makes the view of a position and gives it back as its key object.
 */
public abstract class PagerAdapter {
	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;
	final DataSetObservable observable = new DataSetObservable();

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	/** Adds the page of this position to the container and returns its key object. */
	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	/**
	 * The default keeps every existing page; return POSITION_NONE for a key whose page should be
	 * destroyed on the next data change.
	 */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}

	void registerDataSetObserver(DataSetObserver o) {
		observable.registerObserver(o);
	}

	void unregisterDataSetObserver(DataSetObserver o) {
		observable.unregisterObserver(o);
	}
}
