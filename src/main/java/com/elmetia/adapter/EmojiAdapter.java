/*
 * Binds one emoji entry to a grid cell: createTag keeps the cell's ImageView in a holder, and
 * onBound picks the image by the entry's id and attaches a click listener that reports the entry
 * to the listener given to the constructor. The ids "delete" and "dummy" are special cases: the
 * first shows a delete drawable, the second leaves the cell blank, and any other id is loaded as
 * an emoji bitmap through EmojiHelper.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.common.EmojiHelper;
import com.elmetia.context.AbstractItem;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.EmojiEntry;
import com.elmetia.sdk.R;

public class EmojiAdapter extends AbstractItem {
	public Context context;

	public EmojiAdapter(Context context, EmojiEntry emoji, ItemActionListener onActionListener) {
		super.setListener(onActionListener);
		layoutRes = R.layout.kryptanium_chat_item_emoji;
		model = emoji;
		this.context = context;
	}

	@Override
	public Object createTag(View view) {
		EmojiHolder holder = new EmojiHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_iv_emoji);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean isFling) {
		EmojiHolder holder = (EmojiHolder) tag;
		EmojiEntry emoji = (EmojiEntry) model;

		if ("delete".equals(emoji.getId())) {
			holder.icon.setImageResource(R.drawable.kt_delete_emoji);
		} else if ("dummy".equals(emoji.getId())) {
			holder.icon.setImageDrawable(null);
		} else {
			holder.icon.setImageBitmap(EmojiHelper.loadEmojiBitmap(context, emoji.getId()));
		}
		// A new throttled listener is created on every bind, and it reports this adapter's model
		// as action 1000.
		holder.icon.setOnClickListener(createClickListener());
	}

	public View.OnClickListener createClickListener() {
		return new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyListener(1000, model);
			}

			@Override
			public long resetInterval() {
				// Overrides the throttle settings: immediate is set and the interval is cut to 50
				// ms, which is also the value returned.
				immediate = true;
				intervalMillis = 50;
				return intervalMillis;
			}
		};
	}

	static class EmojiHolder {
		ImageView icon;
	}

}
