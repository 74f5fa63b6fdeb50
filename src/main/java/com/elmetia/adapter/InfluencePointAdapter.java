/*
 * Shows one title-and-content text pair in a list row. createTag looks up the two TextViews,
 * onBound copies the InfluenceText fields into them, and isValidTag accepts only holders of this
 * adapter's own type for reuse.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.model.InfluenceText;
import com.elmetia.sdk.R;

public class InfluencePointAdapter extends AbstractItem {
	public InfluencePointAdapter(ItemActionListener listener, InfluenceText model) {
		layoutRes = R.layout.kryptanium_adapter_item_about_influence_point;
		// A null listener is skipped, so setListener is never called with null here.
		if (listener != null) {
			super.setListener(listener);
		}
		this.model = model;
	}

	@Override
	public Object createTag(View view) {
		InfluencePointHolder holder = new InfluencePointHolder();
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.content = (TextView) view.findViewById(R.id.kt_item_content);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean isFling) {
		InfluenceText influenceText = (InfluenceText) model;
		InfluencePointHolder holder = (InfluencePointHolder) tag;
		// The casts above succeed on null values, so this check is what keeps a missing model or
		// holder from being read.
		if (model != null && holder != null) {
			holder.title.setText(influenceText.title);
			holder.content.setText(influenceText.content);
		}
	}

	@Override
	public boolean isValidTag(Object tag) {
		return tag != null && tag instanceof InfluencePointHolder;
	}

	static class InfluencePointHolder {
		TextView title;
		TextView content;
	}
}
