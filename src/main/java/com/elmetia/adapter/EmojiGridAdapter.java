/*
 * Wraps a row that holds a GridView showing another adapter. createTag finds the GridView and
 * hands it to the owning PostListAdapter as its listView, and onBound applies the column count and
 * sets that owner as the grid's adapter. The owner therefore points at the grid from the most
 * recent createTag call.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.GridView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.sdk.R;

public class EmojiGridAdapter extends AbstractItem {
	public PostListAdapter owner;
	public int columns;

	public EmojiGridAdapter(PostListAdapter owner, int columns) {
		layoutRes = R.layout.kryptanium_input_gridview_layout;
		this.owner = owner;
		this.columns = columns;
	}

	@Override
	public Object createTag(View view) {
		GridHolder holder = new GridHolder();
		holder.itemView = view;
		holder.gridView = (GridView) view.findViewById(R.id.kryptanium_tool_input_emoji_gv);
		owner.listView = holder.gridView;
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean isFling) {
		GridHolder holder = (GridHolder) tag;
		holder.gridView.setNumColumns(columns);
		holder.gridView.setAdapter(owner);
	}

	static class GridHolder {
		View itemView;
		GridView gridView;
	}
}
