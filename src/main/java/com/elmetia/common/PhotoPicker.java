/*
 * Opens PhotoSelector on top of the page without animation and hands it a map holding a
 * main-thread Handler, the select-box flag and the maximum count. When the selector sends a
 * message back, the Handler passes the message's image list to the callback on the main thread.
 */
package com.elmetia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmetia.album.PhotoSelector;
import com.elmetia.context.SdkCore;
import com.elmetia.model.ImageItem;
import com.elmetia.page.BasePage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick photos from the album (PhotoSelector over the page): at most max, with select
 * boxes when asked; the callback gets the picked images (null when none came back).
 */
public class PhotoPicker {
	public interface PhotoCallback {
		void onPhotosSelected(byte result, ArrayList<ImageItem> images);
	}

	public static void pickPhotos(BasePage page, boolean showSelectView, int max, final PhotoCallback callback) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			@SuppressWarnings("unchecked")
			public boolean handleMessage(Message message) {
				ArrayList<ImageItem> images = (ArrayList<ImageItem>) message.obj;
				// The result byte is 1 when a list came back and 0 when it is null; without a
				// callback the answer is dropped.
				if (callback != null) callback.onPhotosSelected((byte) (images == null ? 0 : 1), images);
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		}));
		data.put("isShowSelectView", showSelectView);
		data.put("imageMaxCount", max);
		page.pushWithoutAnimation(new PhotoSelector(SdkCore.getCurrentContext(), null, data));
	}
}
