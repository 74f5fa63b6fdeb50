package com.elmetia.context;

import android.os.Build;
import android.text.TextUtils;

import com.elmetia.model.SdkConfig;

/**
 * Holds environment flags which may affect the features. The flags start as true and are set to false
 * only when certain conditions become known.
 */
public class FeatureFlags {

	public static boolean communityEnabled = true;
	public static boolean sdkEnabled = true;
	public static boolean ready = true;
	public static boolean emailBindingEnabled = true;
	public static boolean extraEnabled = true;
	
	public static FeatureGate osFlags = new FeatureGate();
	public static FeatureGate onlineFlags = new FeatureGate();
	public static FeatureGate codeFlags = new FeatureGate();
	public static FeatureGate rewardFlags=new FeatureGate();
	/** Whether a reward claim first asks the user to bind an email or phone. */
	public static FeatureGate accountBindConfig = new FeatureGate();
	
	public static void initFlags(){
		// The flags are AND-ed, so a later call can only turn a feature off, never back on.
		communityEnabled = communityEnabled && FeatureFlags2.isEnabled(32768L);
		
		emailBindingEnabled = emailBindingEnabled && FeatureFlags2.isEnabled(262144L);

		extraEnabled = extraEnabled && FeatureFlags2.isEnabled(2097152L);
		
		// onlineFlags now fails whenever osFlags fails, for example on any SDK level below Jelly
		// Bean.
		onlineFlags.setParent(FeatureFlags.osFlags);
		osFlags.setFlag("osVersion", Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		
		codeFlags.setFlag("code", true);
		codeFlags.setFlag("localConfig", FeatureFlags2.isEnabled(131072L));
		// ready is true only while every codeFlags entry is true. After refreshOnlineFlags() this
		// also needs onlineCount > 0 and a non-empty serverAddress.
		ready = codeFlags.isEnabled();
	}
	
	public static void refreshOnlineFlags(){
		onlineFlags.setFlag("onlineConfig", SdkConfig.isSet(3));
		rewardFlags.setFlag("onAllReward", SdkConfig.isSet(4));
		
		codeFlags.setFlag("onlineConfig", SdkConfig.onlineCount > 0);
		codeFlags.setFlag("url", !TextUtils.isEmpty(SdkConfig.serverAddress));
		ready = codeFlags.isEnabled();
	}
			

	/** Whether topics with video can be shown and posted here (the system's player is there). */
	public static class VideoSupport {
		public static boolean isSupported() {
			return osFlags.isEnabled();
		}

		public static boolean isAvailable() {
			return isSupported();
		}
	}
}
