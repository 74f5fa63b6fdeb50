/*
 * Scrolls one horizontal LinearLayout, the single child a HorizontalScrollView allows, holding one
 * view per adapter position. A DataSetObserver on the current adapter rebuilds the whole row
 * whenever the data changes. Each view's click handler reads the listener and item id when
 * clicked, so a listener set after setAdapter still works.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A row of the adapter's views that scrolls sideways; a tap on one tells the click listener. */
public class KTHorizontalListView extends HorizontalScrollView {
	final LinearLayout row;
	ListAdapter adapter;
	AdapterView.OnItemClickListener clickListener;
	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			build();
		}
	};

	public KTHorizontalListView(Context context) {
		this(context, null);
	}

	public KTHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter's observer is removed first, so changes to it no longer rebuild this
		// row.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		build();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		clickListener = l;
	}

	void build() {
		// Every view is rebuilt from scratch on each rebuild; passing null as convertView means
		// views are never reused.
		row.removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int position = i;
			View v = adapter.getView(i, null, row);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The AdapterView argument is always null here, so listeners must use the
					// view, position and id instead.
					if (clickListener != null) clickListener.onItemClick(null, view, position, adapter.getItemId(position));
				}
			});
			row.addView(v);
		}
	}
}
