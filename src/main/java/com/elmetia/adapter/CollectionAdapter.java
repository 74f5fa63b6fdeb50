/*
 * Shows one CollectionInfo as a list row with a cover image, a new badge, a title, content text
 * and a view and like count line. The constructor creates the thumbnail ImageLoader once per
 * adapter, and createTag caches the row's views in a holder and widens the cover to a 14:9 box.
 * onBound sets every view from the model, clearing or hiding whatever the model lacks so a
 * recycled row keeps nothing from its last item. The image and the whole row share one throttled
 * listener that reports action 4001 with the model.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.CollectionInfo;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

@SuppressLint("ResourceAsColor")
public class CollectionAdapter extends AbstractItem {

	static class CollectionViewHolder {
		View itemView;
		ImageView image;
		TextView newBadge;
		KTEmojiText title;
		KTEmojiText content;
		TextView value;
	}

	/**
	 * Created lazily by getClickListener and then reused on every bind.
	 */
	public View.OnClickListener clickListener;

	public CollectionAdapter(ItemActionListener listener, CollectionInfo model) {
		layoutRes = R.layout.kryptanium_adapter_item_collections;
		super.setListener(listener);
		this.model = model;
		ImageCacheManager.getInstance();
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
	}

	@Override
	public Object createTag(View convertView) {
		CollectionViewHolder viewHolder = new CollectionViewHolder();
		viewHolder.itemView = convertView;
		viewHolder.image = (ImageView) convertView.findViewById(R.id.kryptanium_topic_item_image);
		viewHolder.newBadge = (TextView) convertView.findViewById(R.id.kryptanium_topic_item_image_new);
		viewHolder.title = (KTEmojiText) convertView.findViewById(R.id.kt_item_title);
		viewHolder.content = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		viewHolder.value = (TextView) convertView.findViewById(R.id.kt_item_value);

		SdkCore.getCurrentContext().getResources();
		// The width comes from the laid-out height in integer math, multiplying before dividing: a
		// height of 90 px gives 90*14/9 = 140, and 100 px gives 1400/9 = 155.
		ViewGroup.LayoutParams params = viewHolder.image.getLayoutParams();
		params.width = params.height * 14 / 9;
		viewHolder.image.setLayoutParams(params);

		return viewHolder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onBound(Object tag, boolean scrolling) {
		final CollectionViewHolder viewHolder = (CollectionViewHolder) tag;
		CollectionInfo item = (CollectionInfo) model;
		if (model != null && viewHolder != null) {
			// trim is called on title and content, so both must be non-null. A title made only of
			// spaces counts as empty and is hidden.
			if (TextUtils.isEmpty(item.title.trim())) {
				viewHolder.title.setText("");
				viewHolder.title.setVisibility(View.GONE);
			} else {
				viewHolder.title.setVisibility(View.VISIBLE);
				viewHolder.title.setImageText(item.title.trim());
			}

			if (TextUtils.isEmpty(item.content.trim())) {
				viewHolder.content.setText("");
				viewHolder.content.setVisibility(View.GONE);
			} else {
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.content.setImageText(item.content.trim());
			}

			// With no cover url, no load is started and the row shows no cover.
			if (!TextUtils.isEmpty(item.coverUrl)) {
				// The loader receives !scrolling, so it is passed false while the list is
				// scrolling.
				lifecycle.load(
						AppUtils.buildImageUrl(item.coverUrl, AppConfig.albumThumbnailSize,
								AppConfig.albumThumbnailSize), viewHolder.image, !scrolling);
			} else {
				// unbind the url too, so a cover still loading for the recycled row is not shown
				viewHolder.image.setTag(R.id.kt_tag, null);
				viewHolder.image.setImageDrawable(null);
			}
			// The count line has four cases. Both counts at zero hides it. If one count is zero,
			// only the other is shown: viewCount 0 and likeCount 12 gives the like label, a space
			// and the formatted 12. If both are non-zero, views and then likes are joined with a
			// middle dot.
			viewHolder.value.setVisibility(View.VISIBLE);
			if (item.viewCount == 0 && item.likeCount == 0) {
				viewHolder.value.setVisibility(View.GONE);
			} else if (item.viewCount == 0) {
				viewHolder.value.setText(SdkCore.getCurrentContext().getString(R.string.kt_like) + " "
						+ Tools.formatCount(item.likeCount));
			} else if (item.likeCount == 0) {
				viewHolder.value.setText(SdkCore.getCurrentContext().getString(R.string.kt_views) + " "
						+ Tools.formatCount(item.viewCount));
			} else {
				viewHolder.value.setText(SdkCore.getCurrentContext().getString(R.string.kt_views)
						+ " " + Tools.formatCount(item.viewCount) + " · "
						+ SdkCore.getCurrentContext().getString(R.string.kt_like) + " "
						+ Tools.formatCount(item.likeCount));
			}

			if (item.showNew) {
				viewHolder.newBadge.setVisibility(View.VISIBLE);
			} else {
				viewHolder.newBadge.setVisibility(View.GONE);
			}

		}
		// The image and the row get the same listener instance, so a click on either reports 4001.
		viewHolder.image.setOnClickListener(getClickListener());
		viewHolder.itemView.setOnClickListener(getClickListener());
		viewHolder.itemView.setOnTouchListener(new TouchListener());
	}

	public View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyListener(4001, model);
				}
			};
		}
		return clickListener;
	}

	@Override
	public boolean isValidTag(Object object) {
		// instanceof is already false for null, so this returns true only for a
		// CollectionViewHolder.
		return object != null && (object instanceof CollectionViewHolder);
	}

}
