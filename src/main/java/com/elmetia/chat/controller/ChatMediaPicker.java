/*
 * Presents a two-cell grid for attaching content to a chat: an album cell and a topic cell.
 * Choosing the album, when external storage is writable, pushes a PhotoSelector limited to one
 * image. Its selection comes back through a main-thread handler and is rebroadcast as notification
 * 1030. Choosing the topic cell opens ChatTopicTabs. onViewCreated sizes the grid to fit exactly
 * its cells on one row.
 */
package com.elmetia.chat.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elmetia.album.PhotoSelector;
import com.elmetia.common.AppUtils;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemListAdapter;
import com.elmetia.i.page.ListEntry;
import com.elmetia.i.page.TabAdapter.TabItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ChatMediaPicker extends BasePage implements AdapterView.OnItemClickListener  {
	public ArrayList<TabItem> mediaItems;

	public ChatMediaPicker(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		super.setNavigator(ActivityStarter.getMainNavigator());
	}
	
	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kt_chat_add_media;
	}
	
	@Override
	public void onViewCreated(Context context, View aroot) {
		super.onViewCreated(context, aroot);
		GridView list = (GridView) aroot.findViewById(R.id.kt_container);
		// The first TabItem argument is the id that onItemClick switches on; order in this list
		// only sets grid position.
		mediaItems = new ArrayList<TabItem>(2);
		mediaItems.add(new TabItem(0, null, R.drawable.kryptanium_chat_album_background));
		mediaItems.add(new TabItem(1, null, R.drawable.kryptanium_chat_deeplink_background));
		ItemListAdapter adapter = new ItemListAdapter(new ArrayList<ListEntry>(mediaItems), R.layout.kt_chat_media_item);
		adapter.setOnItemClickListener(this);
		list.setAdapter(adapter);
		// One column per item keeps every cell on a single row.
		list.setNumColumns(mediaItems.size());
		ViewGroup.LayoutParams params = list.getLayoutParams();
		// Spacing is half an icon width, so with an icon size of 96 px the grid is 96 * 2 + 48 * 1
		// = 240 px wide.
		int width = context.getResources().getDimensionPixelSize(R.dimen.kt_iconsize_large),
				spacing = width / 2;
		params.width = width * mediaItems.size() + spacing * (mediaItems.size() - 1);
		list.setHorizontalSpacing(spacing);
		super.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View position, int which, long id) {
		// Dispatches on the item's id (0 album, 1 topic), not its position.
		switch (mediaItems.get(which).id) {
		case 0:
			if(DeviceUtils.isExternalStorageWritable(context)){
				HashMap<String, Object> data = new HashMap<String, Object>();
			    // The picker is capped at a single image.
			    data.put("imageMaxCount", 1);
			    data.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						// The selection arrives as msg.obj and is forwarded unchanged as the
						// notification's firstObject, so observers of 1030 receive it.
						ArrayList images = (ArrayList) msg.obj;
						Notification notify = new Notification(1030);
					    notify.firstObject = images;
				        NotificationCenter.postNotification(notify);
				        return false;
					}
				}));
			    super.pushWithoutAnimation(new PhotoSelector(SdkCore.getCurrentContext(), null, data));
			}else{
				// Without writable external storage no picker opens and only a toast appears.
				AppUtils.showToastById(R.string.kt_sdcard_unavailable);
			}
			break;
		case 1:
			ChatTopicTabs chatTabs = new ChatTopicTabs(context, null, null);
			openPage(context, chatTabs);
			break;
		default:
			break;
		}
	}

}
