/*
 * Static, stateless helpers that answer device and app questions for the SDK from the Context and
 * platform APIs: layout direction, connectivity, storage, manifest meta-data, app label and
 * version, locale and model. Most methods turn a missing service or a failed lookup into a fixed
 * fallback value (false, null, "", "none" or the package name) instead of throwing.
 */
package com.elmetia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.util.Locale;

/** Device and app facts the SDK reports and checks. */
public class DeviceUtils {

	public static boolean isRtl(Context context) {
		// A null context counts as left-to-right.
		return context != null
				&& context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getNetworkType(Context context) {
		// Needs a non-null context.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Locale.US keeps the lower-casing independent of the device language, so a type name such
		// as "WIFI" always becomes "wifi".
		return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
	}

	public static boolean isExternalStorageWritable(Context context) {
		// Only the shared external storage state is read; the context is ignored.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The manifest's application meta-data as text, or null. */
	public static String getMetaDataOrNull(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Any value type becomes text, so an integer entry 5 reads as "5"; a missing bundle or
			// key gives null, and any exception, such as an unknown package or a null context,
			// also ends in null.
			Object v = ai.metaData == null ? null : ai.metaData.get(key);
			return v == null ? null : v.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The manifest's application meta-data as text, or null when absent. */
	public static String getMetaData(Context context, String key) {
		return getMetaDataOrNull(context, key);
	}

	public static String getAppName(Context context) {
		try {
			// If the label lookup throws, the package name is returned in its place.
			return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		} catch (Exception e) {
			return context.getPackageName();
		}
	}

	public static String getVersionName(Context context) {
		try {
			String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Never null: a missing version name and a failed lookup both give an empty string.
			return v == null ? "" : v;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** Language and country, e.g. "en_US". */
	public static String getLanguage(Context context) {
		// Locale.toString joins language and country, while getSystemLanguage gives the language
		// alone; the context is not read.
		return Locale.getDefault().toString();
	}

	/** The device id: a hash of the build and the given hardware id, else a stored random one. */
	public static String getDeviceId(Context context) {
		// The null and true arguments are fixed here, so every caller gets the same resolution
		// from DeviceUuid.resolveUuid.
		return DeviceUuid.resolveUuid(context, null, true);
	}

	public static String getSystemLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getMacAddress(Context context) {
		return "00:00:00:00:00:00";
	}
}
