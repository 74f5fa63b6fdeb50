/*
 * Shows a CountItem as a formatted count and a title, with a marker for new messages. Event 1 sets
 * hasNewMessage from its reason, and the next onBound shows or hides the marker to match. A click
 * on the row sends code 0 with the item.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.CountItem;
import com.elmetia.sdk.R;

public class NumbersAdapter extends AbstractItem {

	/**
	 * Read only in onBound, so a change appears only after the row is bound again.
	 */
	public boolean hasNewMessage;

	static class NumbersHolder {

		TextView  count;
		TextView  title;
		View 	  newMessageView;
		View 	  itemView;
	}

	public NumbersAdapter(ItemActionListener listener, CountItem data) {
		model = data;
		super.setListener(listener);
		layoutRes = R.layout.kt_numbers;
	}

	@Override
	public Object createTag(View view) {
		NumbersHolder holder = new NumbersHolder();
		holder.count = (TextView) view.findViewById(R.id.kt_count);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.newMessageView = view.findViewById(R.id.kt_newmsg);
		holder.itemView = view;
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		NumbersHolder holder = (NumbersHolder) tag;
		CountItem data = (CountItem) model;
		// The raw count goes through Tools.formatCount before display; the title is a string
		// resource id.
		holder.count.setText(Tools.formatCount(data.count));
		holder.title.setText(data.titleRes);
		holder.newMessageView.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				notifyListener(0, model);
			}
		});
	}

	@Override
	public void onEvent(int eventId, int reason, Object result) {
		switch (eventId) {
		case 1:
			// Only a positive reason shows the marker: reason 3 sets the flag, while 0 or a
			// negative reason clears it.
			hasNewMessage = (reason > 0);
			break;
		}
	}
}
