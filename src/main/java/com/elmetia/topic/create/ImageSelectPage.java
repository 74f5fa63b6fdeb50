/*
 * Shows the draft's images as a grid of thumbnails that ends with an "add" tile, and keeps the
 * grid and draft.images in step. Picked photos go into draft.images first through saveAndNotify.
 * That method posts handler message 3, which posts notification 2014 and inserts the new
 * thumbnails. Tapping a tile reaches onItemAction: an item with no url sends message 2 to open the
 * photo picker for the remaining slots, and an item with a url opens the preview. Deleting removes
 * the thumbnail and the draft entry, and brings the add tile back if it was dropped.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.elmetia.adapter.AddImageThumbnailAdapter;
import com.elmetia.common.PhotoPicker;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.FeatureFlags2;
import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.model.ImageItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSelectPage extends BasePage implements ItemActionListener {

	public static final int maxImageCount = AppConfig.maxTopicImages;
	/**
	 * Static, so it is shared by every instance; onViewCreated sets it to 6 in landscape and 4
	 * otherwise.
	 */
	public static int columnCount;

	public boolean hasPreviewAnimation = true;

	public GridView imageGrid;
	public PostListAdapter adapter;
	public AddImageThumbnailAdapter addItem;
	public Draft draft;

	public ImageSelectPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		// params must hold "draft". If params is null, draft stays null and a tap on an image throws.
		if (params != null) {
			if (params.containsKey("hasPreviewImageAnimation")) {
				hasPreviewAnimation = (Boolean) params.get("hasPreviewImageAnimation");
			}
			draft = (Draft) params.get("draft");
		}
		// Guarantees a list that later code can add to and index without null checks.
		if (draft.images == null) {
			draft.images = new ArrayList<ImageItem>();
		}
		super.setNavigator(ActivityStarter.getMainNavigator());
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_create_or_reply_topic_select_image_layout;
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		imageGrid = (GridView) view.findViewById(R.id.kryptanium_createtopic_image_group);

		int orientation = this.context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 6;
		} else {
			columnCount = 4;
		}

		imageGrid.setNumColumns(columnCount);

		ArrayList<AbstractItem> addItems = new ArrayList<AbstractItem>();
		if (!(FeatureFlags2.isEnabled(4096L) || FeatureFlags2.isEnabled(2048L))) {
		}
		// The add tile's ImageItem is built with only a bitmap. It is kept in addItem so later
		// code can test whether it is still the last grid entry.
		ImageItem item = new ImageItem();
		item.bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.kryptanium_button_add_image_icon);
		addItem = new AddImageThumbnailAdapter(this, item);
		addItems.add(addItem);

		adapter = new PostListAdapter(this.context, imageGrid, addItems);
		imageGrid.setAdapter(adapter);
		// Restores thumbnails for images already in the draft, inserting them before the add tile.
		if (!draft.images.isEmpty()) {
			addImages(draft.images);
		}
		super.show();
	}

	public void addImage(ImageItem object) {
		if (object.bitmap != null) {
			ArrayList<ImageItem> images = new ArrayList<ImageItem>();
			images.add(object);
			saveAndNotify(images);
		}
	}

	@SuppressWarnings("unchecked")
	public void addImages(List<ImageItem> images) {
		// Wraps each non-null image in its own thumbnail adapter item; null entries are skipped.
		int size = (images == null ? 0 : images.size());
		ArrayList<AbstractItem> adapteritems = null;
		if (size > 0) {
			adapteritems = new ArrayList<AbstractItem>();
			ImageItem item = null;
			for (int pos = 0; pos < size; pos++) {
				item = images.get(pos);
				if (item != null) {
					adapteritems.add(new AddImageThumbnailAdapter(this, item));
				}
			}
		}

		// getCount includes the add tile. With maxImageCount 9 and 3 images shown (count 4),
		// adding 5 gives 9 < 10, so they are inserted at index 3, ahead of the add tile. Adding 6
		// gives 10 == 10, so the add tile is removed and the batch is appended, leaving exactly 9
		// images. A larger batch matches neither branch and leaves the grid unchanged.
		if (adapter.getCount() + adapteritems.size() < maxImageCount + 1) {
			adapter.insertItems(adapteritems, adapter.getCount() - 1);
			adapter.notifyDataSetChanged();
		} else if (adapter.getCount() + adapteritems.size() == maxImageCount + 1) {
			adapter.removeItem((AbstractItem) adapter.getItem(adapter.getCount() - 1));
			adapter.addItems(adapteritems);
			adapter.notifyDataSetChanged();
		}
		super.show();
	}

	/**
	 * The draft is updated at once, while the grid update runs later through the handler in case
	 * 3.
	 */
	public void saveAndNotify(ArrayList<ImageItem> images) {
		draft.images.addAll(images);
		super.getHandler().obtainMessage(3, images).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			addImage((ImageItem) msg.obj); // add the picked image
			return true;
		}
		// Posts 2014 before the grid changes, then hides the loading indicator shown by the picker
		// callback.
		case 3: {
			NotificationCenter.postNotification(new Notification(2014));

			@SuppressWarnings("unchecked")
			ArrayList<ImageItem> images = (ArrayList<ImageItem>) msg.obj;
			if (images.size() > 0) {
				addImages(images);// sync images changed
			}
			hideLoading();
			break;
		}
		case 2: {
			// Remaining slots: with a maximum of 9 and 7 images in the draft, the picker allows 2;
			// at 0 or below, nothing opens.
			int count = maxImageCount - draft.images.size();
			if (count > 0) {
				PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
				params.bounds = new Rect();
				((View) contentView.getParent().getParent()).getGlobalVisibleRect(params.bounds);
				ViewUtils.hideKeyboard(contentView);

				PhotoPicker.pickPhotos(this, true, count, new PhotoPicker.PhotoCallback() {
					@Override
					public void onPhotosSelected(byte result, ArrayList<ImageItem> images) {
						if (images != null) {
							showLoading();
							saveAndNotify(images);
						}
					}
				});
			}
			break;
		}
		}
		// Cases 2 and 3 break out and still reach the base handler; only case 1 returns early.
		return super.handleMessage(msg);
	}

	@Override
	public void onItemAction(AbstractItem item, int action, Object data) {
		// The action's data is expected to be an ImageItem; any other type fails this cast.
		ImageItem image = (ImageItem) data;
		switch (action) {
		case 0: {
			adapter.removeItem(item);
			draft.images.remove(image);
			// When the grid was full, the add tile had been removed, so it is appended again to
			// let the user add another image.
			if (!(adapter.getItem(adapter.getCount() - 1) == addItem)) {
				adapter.addItem(addItem);
			}
			adapter.notifyDataSetChanged();
			NotificationCenter.postNotification(new Notification(2014));
			break;
		}
		case 1: {
			// The add tile's item has only a bitmap set, so tapping it takes this branch and opens
			// the picker through message 2.
			if (image.url == null) {
				Message msg = Message.obtain();
				msg.obj = item;
				msg.what = 2;
				super.getHandler().sendMessage(msg);
			} else {
				Intent i = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				i.putExtra("image_isPreview", true);
				i.putExtra("image_from_own_topic", true);
				// The preview gets the tapped image's index in draft.images and the count of free
				// slots. Both list keys refer to the same draft list.
				i.putExtra("image_postion", draft.images.indexOf(image));
				i.putExtra("image_select_max_count", maxImageCount - draft.images.size());
				params.put("selected_image_urls", draft.images);
				params.put("image_urls", draft.images);
				PageUtils.showImagePreview(i, params, this);
			}
			break;
		}

		}
	}

}
