/*
 * Looks up the Google advertising id and limit-ad-tracking flag through reflection, so the Play
 * services ads library is only needed at run time, and adds both with device details to ad
 * requests. fetchAdvertisingId stores its results in the static fields and then signals the
 * caller's Handler, and sendAdRequest reads those fields. If the lookup fails, including when the
 * class is absent, the same completion signal is still sent and no id is stored.
 */
package com.elmetia.ad.identifier;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elmetia.ads.mediation.response.AdResponse;
import com.elmetia.common.AppUtils;
import com.elmetia.context.RegionConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.cache.Request;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.errors.RequestManager;

import java.lang.reflect.Method;
import java.util.Map;

public class AdTracking {
	// Load state, set to 2 once the advertising id lookup has finished
	public static int loadState = 0;
	// Google Advertising ID
	public static String advertisingId;
	// Limit ad tracking flag
	public static boolean limitAdTracking;

	/**
	 * The reflective calls run on a new worker thread, not on the caller's thread. A missing
	 * class, a finished lookup and an exception each end in one notifyComplete call.
	 */
	public static void fetchAdvertisingId(final Handler handler) {
		Class<?> adClientClass = null;
		try {
			adClientClass = Class
					.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		} catch (ClassNotFoundException e) {
		}

		if (adClientClass != null) {
			final Class<?> finalClass = adClientClass;
			new Thread() {
				@Override
				public void run() {
					try {
						Context context = SdkCore.getCurrentContext();
						Method getAdInfo = finalClass.getDeclaredMethod(
								"getAdvertisingIdInfo", Context.class);
						if (getAdInfo != null) {
							// The Class object is passed as the receiver. That works because
							// getAdvertisingIdInfo is static, and Method.invoke ignores the
							// receiver for static methods.
							Object adInfo = getAdInfo.invoke(finalClass,
									context);
							if (adInfo != null) {
								Method getAdId = adInfo.getClass()
										.getDeclaredMethod("getId");
								if (getAdId != null)
									advertisingId = (String) getAdId
											.invoke(adInfo);

								Method isLimitAdTracking = adInfo.getClass()
										.getDeclaredMethod(
												"isLimitAdTrackingEnabled");
								if (isLimitAdTracking != null)
									limitAdTracking = ((Boolean) isLimitAdTracking
											.invoke(adInfo)).booleanValue();
							}

							notifyComplete(handler);
						}
					} catch (Exception e) {
						notifyComplete(handler);
					}
				}
			}.start();
		} else {
			notifyComplete(handler);
		}
	}

	/**
	 * loadState is set to 2 before the message is posted. Although this runs on the worker thread,
	 * the message with what 0 is handled on the Handler's own thread.
	 */
	static void notifyComplete(Handler handler) {
		loadState = 2;
		handler.obtainMessage(0).sendToTarget();
	}

	public static int sendAdRequest(Map m, RequestListenerAdapter adapter) {
		String serviceUrl = RegionConfig.buildApiUrl("game/ad/request", 3);
		Request req = RequestManager.createRequest(serviceUrl, false, adapter);
		// Caller params are added first. Every map key must be a String, or the cast throws
		// ClassCastException.
		for (Object key : m.keySet()) {
			req.putParam((String) key, m.get(key));
		}

		req.putParam("make", Build.MANUFACTURER);
		req.putParam("model", Build.MODEL);
		req.putParam("brand", Build.BRAND);
		DisplayMetrics dm = SdkCore.getCurrentContext().getResources()
				.getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		req.putParam("device_width", Integer.valueOf(width));
		req.putParam("device_height", Integer.valueOf(height));
		req.putParam("device_type", Build.DEVICE);
		req.putParam("user_agent",
				(Object) AppUtils.getUserAgent(SdkCore.getCurrentContext()));
		req.putParam("density",
				Float.valueOf(SdkCore.getCurrentContext().getResources()
						.getDisplayMetrics().density));

		req.setPostType(1);
		req.setResponseClass(AdResponse.class);

		// No id is sent before a lookup has stored one, or after one failed, and ad_track is
		// omitted with it. ad_track is 1 when the user limited ad tracking and 0 otherwise.
		if (!TextUtils.isEmpty(advertisingId)) {
			req.putParam("gaid", advertisingId);
			req.putParam("ad_track", Integer.valueOf(limitAdTracking ? 1 : 0));
		}

		return RequestManager.sendRequest(req);
	}
}
