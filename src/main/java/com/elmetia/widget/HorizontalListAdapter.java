/*
 * Adapter over a list of AbstractItem objects, where each item builds its own row view. The list
 * is held as given, not copied, so later changes appear after notifyDataSetChanged.
 */
package com.elmetia.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elmetia.context.AbstractItem;

import java.util.ArrayList;

/** The rows of a horizontal list: each item makes and binds its own view. */
public class HorizontalListAdapter extends BaseAdapter {
	public final ArrayList<AbstractItem> items;

	public HorizontalListAdapter(ArrayList<AbstractItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is only stable while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled view is passed through to the item, with false as its second argument.
		return items.get(position).createView(convertView, false);
	}
}
