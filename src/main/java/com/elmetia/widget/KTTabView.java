/*
 * Builds one child view per adapter entry through the adapter's getView. Each view gets a click
 * listener that checks availability, reports the click, and then selects the tab. selection holds
 * the selected index (-1 for none) and matches the selected state on the children. setSelection
 * calls the selected listener only when the index changes. refreshTab rebuilds a child from the
 * adapter and keeps it at the same index.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A strip of tabs, one view per adapter entry. A tap selects the tab (the selected listener hears a
 * new selection, the click listener every tap); the availability listener can refuse a tab.
 */
public class KTTabView extends LinearLayout {
	/**
	 * isAvailable is asked on every tap. false calls onUnavailable instead of any click or
	 * selection.
	 */
	public interface OnIsAvailableListener {
		boolean isAvailable(int position);

		void onUnavailable();
	}

	ListAdapter adapter;
	/**
	 * -1 means no tab is selected. setAdapter resets it, so a later setSelection(0) is not dropped
	 * as a repeat.
	 */
	int selection = -1;
	boolean autoFit;
	AdapterView.OnItemSelectedListener selectedListener;
	AdapterView.OnItemClickListener clickListener;
	OnIsAvailableListener availableListener;

	public KTTabView(Context context) {
		super(context);
	}

	public KTTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		selection = -1;
		removeAllViews();
		// The loop stops at once on a null adapter, which leaves the strip empty.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) addView(tab(i, null), params());
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	LayoutParams params() {
		// With autoFit, width 0 and weight 1 split the strip evenly between tabs. Without it, each
		// tab takes its own width.
		return autoFit ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * old is given to the adapter to reuse. position is fixed in the click listener when the view
	 * is built, so inserting tabs needs setAdapter again.
	 */
	View tab(final int position, View old) {
		View v = adapter.getView(position, old, this);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (availableListener != null && !availableListener.isAvailable(position)) {
					availableListener.onUnavailable();
					return;
				}
				// the click first: a tap on the tab already selected is a click alone (the chat's toolbar toggles its panel)
				if (clickListener != null) clickListener.onItemClick(null, view, position, adapter.getItemId(position));
				// Ignored when the tab is already selected, so only the click listener hears a
				// repeat tap.
				setSelection(position);
			}
		});
		v.setSelected(position == selection);
		return v;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		// Already-built tabs get new params. Tabs added later take them from params().
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).setLayoutParams(params());
	}

	public void setSelection(int position) {
		// Out-of-range indexes, a missing adapter and the current selection are all ignored, with
		// no callback.
		if (adapter == null || position < 0 || position >= getChildCount() || position == selection) return;
		selection = position;
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == position);
		// AdapterView listeners get null as the parent, because this is not an AdapterView.
		if (selectedListener != null) selectedListener.onItemSelected(null, getChildAt(position), position, adapter.getItemId(position));
	}

	/** Selects the tab, built again from its entry (its text or icon may have changed). */
	public void selectTab(int position) {
		// Rebuilding first means the selected listener receives the new view.
		refreshTab(position);
		setSelection(position);
	}

	public int getSelection() {
		return selection;
	}

	public View getTabView(int position) {
		return getChildAt(position);
	}

	/** Builds the tab's view again from its entry (a new-message mark changed). */
	public void refreshTab(int position) {
		if (adapter == null || position < 0 || position >= getChildCount()) return;
		View v = tab(position, getChildAt(position));
		// The adapter may reuse the view (it is then updated in place) or return a new one, which
		// replaces the old at the same index.
		if (v != getChildAt(position)) {
			removeViewAt(position);
			addView(v, position, params());
		}
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		selectedListener = l;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		clickListener = l;
	}

	public void setOnIsAvailableListener(OnIsAvailableListener l) {
		availableListener = l;
	}
}
