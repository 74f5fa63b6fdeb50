/*
 * Shows one thumbnail in a topic's image strip as a square of imageSize pixels and reports taps
 * with the image's URL. The constructor creates an ImageLoader over the thumbnail cache; onBound
 * resizes the view, builds a URL at the album thumbnail size and loads it through that loader.
 * extraImage and images are only stored by the shown code.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItem;
import com.elmetia.sdk.R;

import java.util.ArrayList;

public class TopicImageAdapter extends AbstractItem {

	public int imageSize;
	public ImageItem extraImage;
	public ArrayList<ImageItem> images;

	public TopicImageAdapter(ImageItem imageItem, int imageSize, ImageItem extraImage, ArrayList<ImageItem> images) {
		super();
		this.model = imageItem;
		this.layoutRes = R.layout.kryptanium_adapter_item_topic_imageadapter;
		this.imageSize = imageSize;
		this.extraImage = extraImage;
		this.images = images;
		this.lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
	}

	@Override
	public Object createTag(View convertView) {
		ImageHolder holder = new ImageHolder();
		holder.image = (ImageView) convertView.findViewById(R.id.kryptanium_adapter_item_sourceImageView);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean isFling) {
		ImageHolder holder = (ImageHolder) tag;
		ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
		// A view without layout params gets new square ones; otherwise the existing params object
		// is resized in place, so any settings it carries besides width and height stay as they
		// were.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(this.imageSize, this.imageSize);
		} else {
			layoutParams.width = this.imageSize;
			layoutParams.height = this.imageSize;
		}

		holder.image.setLayoutParams(layoutParams);
		String imageUrl = ((ImageItem) model).url;
		String imgUrl = AppUtils.buildImageUrl(imageUrl, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize);
		// The last argument is true only when the list is not flinging.
		lifecycle.loadImage(imgUrl, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, holder.image, !isFling);
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until a listener is set; action 50 then carries the model's
				// original URL, not the resized thumbnail URL built above.
				if (listener != null) {
					notifyListener(50, ((ImageItem) model).url);
				}
			}
		});
	}

	class ImageHolder {
		ImageView image;
	}
}
