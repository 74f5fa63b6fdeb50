/*
 * Supplies avatar bitmaps from one lazily built, process-wide memory cache and image loader, and
 * refreshes the logged-in user's profile. getCachedBitmap reads the cache for a URL, and for a
 * null URL falls back to the bundled default head image. loadBitmap answers from the cache at
 * once, or fetches through the shared loader and caches the result. syncUserAvatar either requests
 * the profile and posts notification 6000 with firstInt 1, or posts it at once with firstInt 0.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListener;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;
import com.elmetia.common.AppUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.user.api.UserApi;
import com.elmetia.af.image.BitmapCache;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.af.image.ImageLoader;

public class AvatarLoader {
	public static ImageLoader imageLoader;
	public static BitmapCache memoryCache;
	/**
	 * Built on first use; devices at HONEYCOMB_MR1 or newer get the single-size constructor, older
	 * ones the two-argument form.
	 */
	public static synchronized BitmapCache getMemoryCache() {
		if (memoryCache == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				memoryCache = new BitmapCache(1 * 1024);
			} else {
				memoryCache = new BitmapCache(10, 20);
			}
		}
		return memoryCache;
	}

	public static synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
			// Wiring the loader to the same cache also ensures memoryCache is set before
			// loadBitmap's callback writes to it directly.
			imageLoader.setCache(getMemoryCache());
		}
		return imageLoader;
	}

	public static synchronized android.graphics.Bitmap getCachedBitmap(Context context, String url, boolean async,boolean isCircle) {

		Bitmap bmp = null;

		if (null != url) {

			bmp = getMemoryCache().get(url);
			// With async set, a URL miss recurses with a null URL and returns the default avatar
			// instead of null; loadBitmap passes false, so a miss stays null and leads to a fetch.
			if (bmp == null && async) {
				bmp = getCachedBitmap(context, null, false,isCircle);
			}
		} else {
			String bn = "default_avatar";
			if(isCircle){
				// Round and square defaults get separate cache keys, such as
				// default_avatar_circle, though both are filled from the same drawable.
				bn=bn+"_circle";
			}
				bmp = getMemoryCache().get(bn);
			if (null == bmp) {
				bmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.kryptanium_default_icon_head))
						.getBitmap();
				getMemoryCache().put(bn, bmp);
			}
		}
		return bmp;
	}

	public static long lastSyncTime = 0;

	public static synchronized void loadBitmap(Context context, final String url, final BitmapCallback callback,final boolean isRound) {
		Bitmap bitmap = getCachedBitmap(context, url, false,isRound);

		if (null != bitmap) {
			if (null != callback) {
				callback.onBitmapLoaded(url, bitmap);
			}

		} else {
			// Reached only for an empty string, because a null URL already got the default above,
			// so the caller gets null without a network call.
			if (TextUtils.isEmpty(url)) {
				if (null != callback) {
					callback.onBitmapLoaded(url, null);
				}
			} else {
				getImageLoader().loadAsync(url, new BitmapCallback() {

					@Override
					public void onBitmapLoaded(String path, Bitmap bitmap) {
						// Runs outside the class lock; only non-null bitmaps are cached, and the
						// caller's callback is told of a failure too, with a null bitmap.
						if (null != bitmap) {
							memoryCache.put(url, bitmap);
							if (null != callback) {
								callback.onBitmapLoaded(path, bitmap);
							}
						} else {
							if (null != callback) {
								callback.onBitmapLoaded(path, bitmap);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 同步登录帐户的头像信息，完成后发通知
	 * 
	 * @param syncUser
	 *            是否更新前端缓存的登录user（true time interval 内的请求也会网络同步 false time interval 内直接发通知）
	 */
	public static void syncUserAvatar(final boolean syncUser) {
		if (!LoginManager.isLoggedIn()) // 判断是否登录
			return;
		final String userId = LoginManager.getLoginUser().userId;
		if (TextUtils.isEmpty(userId))
			return;

		final Notification notification = new Notification(6000);

		// With lastSyncTime at 0 the elapsed time exceeds five minutes, so the first call goes to
		// the network.
		if (syncUser || System.currentTimeMillis() - lastSyncTime > 5 * 60 * 1000) // 时间间隔大于5分钟
		{
			UserApi.getUserProfile((RequestManager.RequestOptions) null,userId, (RequestListener) new RequestListenerAdapter() {
				@Override
				public void onResult(Request request, boolean success, Object data, Object error) {
					if (success) {
						if (LoginManager.isLoggedIn()) // 在请求帐户信息后判断是否退出登录
						{
							UserInfo2 user = (UserInfo2) data;
							// The fetched user replaces the stored one, but keeps the avatar URL
							// the login user already had.
							user.avatarUrl = LoginManager.getLoginUser().avatarUrl;
							LoginManager.setLoginUserAndNotify(user, true);

							notification.firstInt = 1;
							NotificationCenter.postNotification(notification);
						}
					}
					if (!success) {
						AppUtils.showToast(((KTError)error).description);
					}
				}
			});
			
		} else {
			notification.firstInt = 0;
			NotificationCenter.postNotification(notification);
		}
	}
}
