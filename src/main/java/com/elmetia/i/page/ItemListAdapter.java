/*
 * Adapter that builds one row per ListEntry from a caller-supplied layout, filling an optional
 * icon and text, hiding rows whose entry is not visible, and forwarding row clicks to an optional
 * listener.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {
	int					layoutId;
	OnItemClickListener		itemClickListener;
	List<ListEntry>	items;

	public ItemListAdapter(List<ListEntry> _items, int _itemLayoutId) {
		layoutId = _itemLayoutId;
		items = _items;
	}

	public void setOnItemClickListener(OnItemClickListener _listener) {
		itemClickListener = _listener;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			Context ctx = SdkCore.getCurrentContext();
			LayoutInflater lif = LayoutInflater.from(ctx);
			convertView = lif.inflate(layoutId, null);
		}
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.kt_image);
		ListEntry item = items.get(position);
		if (ivIcon != null)
			ivIcon.setImageResource(item.iconResId);
		TextView tv = (TextView) convertView.findViewById(R.id.kt_text);
		if (tv != null)
			tv.setText(item.text);
		if (itemClickListener != null) {
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes null for the AdapterView and 0 for the id, so listeners must rely
					// only on the view and position.
					itemClickListener.onItemClick(null, v,
							position, 0);
				}
			});
		}
		// GONE rather than INVISIBLE, so a hidden entry takes no space in the list.
		convertView.setVisibility(item.visible ? View.VISIBLE : View.GONE);
		return convertView;
	}

}
