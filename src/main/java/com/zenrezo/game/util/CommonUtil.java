/*
 * Gathers static helpers that native game code and Java call for device and app facts, store and
 * browser navigation, identifiers and the exit flow. Intents start from the application context,
 * which is why each one adds NEW_TASK. The device id comes from a factory cached in a static
 * field. The JNI_ exit calls post their work to the main looper and act on AppActivity.instance
 * only when it exists.
 */
package com.zenrezo.game.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenrezo.game.account.PritatixSDKUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CaveApplication;
import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.cpp.DeviceUuidFactory;

public class CommonUtil {
	
	/**
	 * Null until the first getUniqueIdentifier call, then reused by every later call.
	 */
	private static DeviceUuidFactory uuidFactory = null;
	public static char[] CHAR_TABLE_10 = "0123456789".toCharArray();

	public static String getVersion() {
		System.out.println("CommonUtil getVersion");

		Context context = CaveApplication.getContextObject();
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A lookup failure is only printed, so callers get an empty string instead of an
		// exception.
		return pi != null ? pi.versionName : "";
	}

	public static String getAndroidOSVersion() {
		String ver = android.os.Build.VERSION.RELEASE;
		System.out.println("CommonUtil getAndroidOSVersion: " + ver);
		return ver;
	}

	public static int getAndroidSDKVersion() {
		int ver = android.os.Build.VERSION.SDK_INT;
		System.out.println("CommonUtil getAndroidSDKVersion: " + ver);
		return ver;
	}

	public static boolean isAndroidOSMarshmallowOrNewer() {
		// M is API level 23, so this is true on level 23 and above.
		boolean ret = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M);
		System.out.println("CommonUtil isAndroidOSMarshmallowOrNewer: "
				+ (ret ? "YES" : "NO"));
		return ret;
	}

	/**
	 * Scans every installed package linearly; a null name returns false without querying the
	 * package manager.
	 */
	public static boolean judgeInstall(String pkg) {
		System.out.println("CommonUtil judgeInstall");

		if (null != pkg) {
			Context context = CaveApplication.getContextObject();
			List<PackageInfo> pinfoList = context.getPackageManager()
					.getInstalledPackages(0);

			for (PackageInfo pi : pinfoList) {
				if (pkg.equals(pi.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void openUrl(String url) {
		System.out.println("CommonUtil openUrl");
		Uri appUri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context context = CaveApplication.getContextObject();
		context.startActivity(intent);
	}

	public static void openApp(String pkg) {
		System.out.println("CommonUtil openApp");
		Context context = CaveApplication.getContextObject();

		String href = "market://details?id=" + pkg;
		Intent localIntent = new Intent("android.intent.action.VIEW");
		localIntent.setData(Uri.parse(href));
		// Starting an activity from the application context needs NEW_TASK, as in openUrl.
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(localIntent);
	}

	public static String getUniqueIdentifier() {
		System.out.println("CommonUtil getUniqueIdentifier");
		if (null == uuidFactory) {
			uuidFactory = new DeviceUuidFactory(CaveApplication
					.getContextObject());
		}
		System.out
				.println("CommonUtil getUniqueIdentifier end uuid="
						+ uuidFactory.getUuid());
		return uuidFactory.getUuid();
	}
	
	/**
	 * Draws each of len digits independently from 0 to 9, so leading zeros are kept; for example,
	 * len 3 may give 042, and len 0 or less gives an empty string.
	 */
	public static String getRandomNum(int len){
		Random rand = new Random();
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < len; n++) {
			int i = rand.nextInt(10);
			sb.append(CHAR_TABLE_10[i]);
		}
		return sb.toString();
	}
	
	
	/**
	 * Checks three package names in order and stops at the first installed one; each check rescans
	 * the whole installed list.
	 */
	public static boolean checkIAPCracker(){
		boolean isHave = false;
		String []  plugInName={"com.huluxia.gametools","org.sbtools.gamehack","com.zhangkongapp.joke.bamenshenqi"};
		for(String name :plugInName){
			boolean temp = judgeInstall(name);
			if(temp){
				isHave = temp;
				break;
			}
		}
		return isHave;
	}

	public static long uptime() {
		// Milliseconds since boot, counting deep sleep, truncated to whole seconds: 90999 ms gives
		// 90.
		return SystemClock.elapsedRealtime() / 1000;
	}
	
	/**
	 * Posts the activity call to the main looper; if no activity instance exists when it runs,
	 * nothing happens.
	 */
	static public void JNI_triggerExitGame() {
		//主线程处理
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() {
				if (AppActivity.instance != null) {
					AppActivity.instance.triggerExitGame();
				}
			}
		});
	}
	
	static public void JNI_triggerExitCallback(boolean success)
	{
		// Only the Pritatix channel gets the exit result; every other channel ignores it.
		if (CaveConfig.CAVE_CHANNEL == CaveConfig.CaveChannel.CHANNEL_PRITATIX) {
			PritatixSDKUtil.clickExitCallback(success);
		}
	}	

	static public long JNI_uptime() {
		return uptime();
	}
	
	static public void JNI_exitGame() {
		//主线程处理
		Handler hand = new Handler(Looper.getMainLooper());
		hand.post(new Runnable() {
			@Override
			public void run() {
				if (AppActivity.instance != null) {
					AppActivity.instance.doOndestroy();
				}
				// Runs even when no activity exists, and always after its teardown, inside the
				// same posted task.
				exitGame();			
			}
		});
	}
	
	public static String getLocationDate() {
        // Formats in the device's default time zone, on the 24-hour clock.
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // across callers.
        String date = sDateFormat.format(new Date());
		return date;		
	}	

	static public String JNI_getLocationDate() {
		return getLocationDate();
	}	
	
	public native static void exitGame();
	public native static void showExitGameView();
	public native static void clickBack();
	public native static String getAccountId();
}
