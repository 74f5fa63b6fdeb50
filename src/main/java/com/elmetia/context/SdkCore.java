/*
 * Drives the SDK's lifecycle. start runs one-time setup on a background thread, then handleResume
 * and handlePause bracket each foreground period, and updateContext tracks the Context that other
 * classes read through getCurrentContext. Setup ends by setting SdkConfig.initialized, so later
 * start calls skip it and only resume. A static observer turns notification 3002 into
 * ElmeTia.show() and 3003 into an availability check on the main thread.
 */
package com.elmetia.context;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.ad.TaggingManager;
import com.elmetia.af.image.ImageLoader;
import com.elmetia.cache.ContextHolder;
import com.elmetia.cache.NetLog;
import com.elmetia.cache.RequestListenerAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.common.SoundManager;
import com.elmetia.config.Config;
import com.elmetia.draft.DraftManager;
import com.elmetia.errors.RequestManager;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.interstitial.InterstitialManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.sdk.R;
import com.elmetia.stats.Analytics;
import com.elmetia.storage.AccountStorage;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.user.FollowListManager;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;
import com.elmetia.util.Persistence;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class SdkCore {
	/**
	 * setAvailabilityListener resets this to 0, so each new listener gets one first report.
	 */
	static int availabilityState = 0;
	public static LocationListener locationListener;
	public static Context currentContext;
	/**
	 * Matches sources ending in an underscore plus WIDTHxHEIGHT, such as "a/b_200x150"; the image
	 * resolver leaves these unchanged.
	 */
	public static Pattern thumbnailPattern = Pattern.compile(".*_\\d+x\\d+$");
	/**
	 * Time of the last resume that ran in full; used to drop repeats within 500 ms.
	 */
	public static long lastResumeTime;	
	public static boolean infoSent;
	public static boolean gameOpenSent;
		
	static {
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// updateContext posts 3002 on a context switch. 7000 reaches here but matches
				// neither branch.
				Notification notification = (Notification) data;
				if(3002 == notification.notificationId){
					// Clearing isReady before show means later switches show nothing until isReady
					// is set again.
					if(GameInformManager.isReady){
						GameInformManager.isReady =false;
						ElmeTia.show();
					}
				}else if(3003 == notification.notificationId){
					getMainHandler().sendEmptyMessage(0);
				}
			}
		};
		NotificationCenter.addObserver(observer, 3002);
		NotificationCenter.addObserver(observer, 3003);
		NotificationCenter.addObserver(observer, 7000);
	}

	public static String gameKey, signature;	
	
	@SuppressLint("NewApi")
	public static void start(final Context context, final String gameKey, final String signature){
		// Preferences load on the caller's thread before either branch. Once initialized, start
		// only refreshes the context and resumes.
		AppSettings.loadFromPreferences(context);
		
		if (SdkConfig.initialized) {
			updateContext(context);
			handleResume(context);
		} else {
			// Until this thread finishes, handlePause does nothing and handleResume runs only its
			// parts outside the SdkConfig.initialized check.
			new Thread(){
				@Override 
				public void run(){
					
					updateContext(context);

					SdkCore.gameKey = gameKey;
					// game_key, and device_id below, go into the parameters RequestManager shares.
					RequestManager.commonParams.put("game_key", gameKey);
					if(!TextUtils.isEmpty(signature)){
						// Only the MD5 of the signature is kept; an empty signature leaves the
						// field unchanged.
						SdkCore.signature = Md5Utils.md5(signature);
					}
										
					if(context != null){
						RequestManager.commonParams.put("device_id", AppUtils.getDeviceId(context));
						AccountStorage.loadAccounts(context);
						AppConfig.loadLimits(context);
						// This call may clear stored preferences, so only modules loaded after
						// this line read data written after that clear.
						checkVersionChange(context);
						SoundManager.init(context);
						Config.initialize(context);
						FeatureFlags2.loadDisabledFeatures(context);
						GameInformManager.getInstance();
						
						NotificationManager.init(context);
						InterstitialAds.registerObservers(context);	
						
						LoginManager.restoreSession(context);
						
						NotificationStore.initialize(context);
						
						
						Logger.verbose("ElmeTiaSDKInfo", context.getString(R.string.kt_log_kryptanium_version) + AppSettings.sdkVersion);
						
						RegionSettings.loadRegion(context);
						
						// Region 0, 1 and 2 select the universal, china and international log
						// strings; any other value logs no type.
						int kryptaniumTypeStringId = -1;
						switch(RegionSettings.getRegion()){
						case 0: kryptaniumTypeStringId = R.string.kt_log_kryptanium_type_universal; break;
						case 1: kryptaniumTypeStringId = R.string.kt_log_kryptanium_type_china; break;
						case 2: kryptaniumTypeStringId = R.string.kt_log_kryptanium_type_international; break;
						}
						if(kryptaniumTypeStringId != -1) Logger.verbose("ElmeTiaSDKInfo", context.getString(kryptaniumTypeStringId));
						
						String channelId = DeviceUtils.getMetaDataOrNull(context, "ELMETIA_CHANNELID");
						// "GP" is the default when the manifest has no ELMETIA_CHANNELID meta-data.
						if(channelId  == null) channelId = "GP";
						Logger.verbose("ElmeTiaSDKInfo", context.getString(R.string.kt_log_kryptanium_channelid) + channelId);
						
						RegionConfig.selectApiRegion();
						
						// This also reapplies any saved kt_language and kt_country locale to the
						// context.
						LocaleManager.loadLanguages(context);
						
						if(KryptaniumAdapter.getIsPlatformUnity()){
						}
						
						if(AccountStorage.isSynced()){
							Analytics.setEnabled(context, true);
						}
						GameInformManager.saveLink(channelId);
						Bundle params = new Bundle();
						params.putInt("event", 0);
					}
					
					ImageLoader.setPathResolver(new ImageLoader.KeyResolver() {

						@Override
						public String resolve(String source) {
							
							if(source.isEmpty()) return source;
							
							// remote images without a size suffix get a sized url
							if(source.startsWith("http") && !SdkCore.thumbnailPattern.matcher(source).find()){
								// In test mode such a url resolves to null. Otherwise it goes to
								// AppUtils.buildImageUrl with AppConfig's topic image width and
								// height.
								if(RegionSettings.isTestMode(context)){
									source = null;
								}else{
									source = AppUtils.buildImageUrl(source, AppConfig.topicImageWidth, AppConfig.topicImageHeight);
								}
							}
							return source;
						}
						
					});
					
					if(FeatureFlags.sdkEnabled){
						NoticeArrayStack.getInstance().load();
					}
					
					if(FeatureFlags.ready){
						
					}
					
					FollowListManager.registerFollowObserver();
					if(FeatureFlags.communityEnabled){
						DraftManager.loadDrafts(context, (Handler) null);
					}
					
					PostTaskBar.initialize(context);		
									
					InterstitialManager.registerGameLaunchListener(context);
					
					// This is set last, after every module above. A later start then takes the
					// quick path, and handleResume below runs its full branch.
					SdkConfig.initialized = true;
					
					handleResume(context);
				}
			}.start();
		}
	}
	
	/**
	 * Clears preferences when the service type, test mode or sdk version differs from the stored
	 * values, then stores the current values for the next launch.
	 */
	public static void checkVersionChange(Context context){
		int serviceType = RegionSettings.getRegionCode();
		String sdkversion = AppConfig.getSdkVersion(context);

		boolean isTestMode = RegionSettings.isTestMode(context);

		SharedPreferences prefs = Persistence.getPreferences(context);
		int lastServiceType = prefs.getInt("service_type", -1);
		String lastSdkVersion = prefs.getString("sdk_version", null);

		boolean lastTestMode = prefs.getBoolean("api_is_testmode", false);

		// stored data is dropped when the service type, test mode or sdk version changed
		if(lastServiceType != -1){
			if(serviceType != lastServiceType || isTestMode != lastTestMode){
				Persistence.clearAll(context);
				
				NetLog.enableLogging();
			}
		}
		if(lastSdkVersion != null){
			if(!sdkversion.equalsIgnoreCase(lastSdkVersion)){
				Persistence.clearExcept(context, AppConfig.preferenceKeys);
				
				NetLog.enableLogging();
			}
		}
		
		RegionSettings.getRegionCode();

		SharedPreferences.Editor editor = Persistence.getEditor(context);
		editor.putInt("service_type", serviceType);
		editor.putString("sdk_version", sdkversion);
		editor.putBoolean("api_is_testmode", isTestMode);
		RegionSettings.loadLanguage(context, editor);
		// These are written after any clear above, so they are what the next launch compares
		// against.
		Persistence.commitAsync(editor);
	}

	public static Context getCurrentContext() {
		return currentContext;
	}
	/**
	 * Posts 3002 only when a different context replaces a non-null one, so the first call posts
	 * nothing. Observers still see the old value from getCurrentContext, with the new one in
	 * firstObject.
	 */
	public static void updateContext(Context context) {
		boolean changed = context != currentContext;
		if (currentContext != null && changed) {
			Notification notification = new Notification(3002);
			notification.firstObject = context;
			NotificationCenter.postNotification(notification);
		}
		currentContext = context;
		if (context != null) {
			ContextHolder.context = context.getApplicationContext();
		}
	}

	public static String getGameKey() {
		return gameKey;
	}

	public static String getSignature() {
		return signature;
	}

	public static void handlePause(Context context) {
		if (SdkConfig.initialized) {
			TaggingManager.endSession(context);
			NotificationCenter.postNotification(new Notification(3000));
						
			Logger.debug("ElmeTiaCallStack", "onPause");
			SoundManager.setSoundEnabled(false);
			GameInformManager.resetCommunity(context);
			Analytics.initialize(context);
			Analytics.onPause(context);
			Analytics.onAppStop(context);
			AppSettings.saveToDatabaseAsync(context);
			PromotionManager.pauseAll();
		}
	}
	
	/**
	 * TaggingManager.initialize and Analytics.setFirstRun run on every call, even during setup;
	 * the rest waits for SdkConfig.initialized.
	 */
	public static void handleResume(Context context){
		Logger.debug("ElmeTiaCallStack", "onResume");
		TaggingManager.initialize(context, AppUtils.getDeviceId(context));
		Analytics.setFirstRun(true);
		if (SdkConfig.initialized) {
			SoundManager.setSoundEnabled(true);
			// calls closer than 500 ms to the last one are ignored
			if (System.currentTimeMillis() - lastResumeTime >= 500) {
				lastResumeTime = System.currentTimeMillis();
				if (context != null && SdkCore.getCurrentContext() != context) {
					SdkCore.updateContext(context);
					Logger.verbose("ElmeTiaCallStack", "Activity Changed,context=" + context);
				}
				Logger.verbose("ElmeTiaCallStack", "onResume.execute");
				NotificationCenter.postNotification(new Notification(3001));
				
				GameInformManager.openCommunity(context);
				
				TaggingManager.startSession(context);
				
				Analytics.onAppStart(context);

				PromotionManager.refreshAll(context);
				AppUtils.clearIntegrateTasks();
			}
		}
	}


	/**
	 * The statistics upload happens at most once per process. The game-open event is logged on
	 * each call that has an app key, but a forced call returns at once after one has been sent.
	 */
	public static void reportSdkInfo(Context context, boolean force){
		if(force && gameOpenSent) return;

		if(!infoSent){
			JSONObject jsonObject = new JSONObject();

			JSONArray versionArray = new JSONArray();
			// Each field is a one-element array, except elmetia_features, which holds one name per
			// enabled feature.
			versionArray.put(AppSettings.sdkVersion);

			JSONArray gameEngineArray = new JSONArray();
			gameEngineArray.put(context.getString(R.string.kt_game_engine));

			JSONArray sdkTypeArray = new JSONArray();
			sdkTypeArray.put("Social");

			JSONArray regionArray = new JSONArray();
			regionArray.put(RegionSettings.getRegionName());

			JSONArray featuresArray = new JSONArray();
			ArrayList<String> features = getEnabledFeatures();

			for(String feature: features){
				featuresArray.put(feature);
			}

			try {
				jsonObject.put("version", versionArray);
				jsonObject.put("game_engine", gameEngineArray);
				jsonObject.put("sdk_type", sdkTypeArray);
				jsonObject.put("region", regionArray);
				jsonObject.put("elmetia_features", featuresArray);

				MessageApi.uploadStatistics(SdkConfig.serviceType, AppSettings.deviceModel, jsonObject.toString(), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This is set even when building the JSON fails, so the upload is not attempted again.
			infoSent = true;
		}

		// Without an app key, no game-open event is logged and gameOpenSent stays false.
		if(TextUtils.isEmpty(SdkConfig.appKey) || TextUtils.isEmpty(SdkConfig.appKey)) return;

		Analytics.onResume(context);
		Analytics.logEventAlt(context, "elmetia_game_open", null);
		
		gameOpenSent = true;
	}

	/**
	 * Maps FeatureFlags2 bit values to reported feature names in a fixed order. For example, with
	 * only bits 1 and 32768 enabled the list is [community, friends].
	 */
	public static ArrayList<String> getEnabledFeatures(){
		ArrayList<String> features = new ArrayList<String>();
		if(FeatureFlags2.isEnabled(131072L)) features.add("chat");
		if(FeatureFlags2.isEnabled(32768L)) features.add("community");
		if(FeatureFlags2.isEnabled(1L)) features.add("friends");
		if(FeatureFlags2.isEnabled(2048L)) features.add("screenshot");
		if(FeatureFlags2.isEnabled(4096L)) features.add("album");
		if(FeatureFlags2.isEnabled(2L)) features.add("cross_promotion");
		if(FeatureFlags2.isEnabled(65536L)) features.add("modify_nickname");
		if(FeatureFlags2.isEnabled(262144L)) features.add("email_phone_binding");
		if(FeatureFlags2.isEnabled(524288L)) features.add("location");
		if(FeatureFlags2.isEnabled(1048576L)) features.add("contacts");
		return features;
	}

	public static void refreshFlags(){
		ActivityStarter.refresh();
	}
	
	public static void showInterstitial(String aid, ElmeTia.OnInterstialNotificationEventListener l)
	{
		InterstitialManager.showInterstitial(aid,l);
	}
	
	public static boolean hasInterstitial(String aid) 
	{
		return InterstitialManager.isCached(aid);
	}
	
	public static void requestInterstitial(String aid)
	{
		InterstitialManager.fetchInterstitial(aid, false, null);
	}
	
	public static ElmeTia.OnAvailabilityChangedListener availabilityListener;
	
	/**
	 * Resetting to 0 makes the new listener get the current availability at once, even if it has
	 * not changed.
	 */
	public static void setAvailabilityListener(ElmeTia.OnAvailabilityChangedListener l){
		availabilityListener = l;
		availabilityState = 0;
		notifyAvailability();
	}
	
	/**
	 * Calls the listener only on the first report or when availability flips. From state 1,
	 * isReady false reports false and moves to state 2; a second false stays silent.
	 */
	public static void notifyAvailability(){
		boolean isAvailable = SdkConfig.isReady();

		// availabilityState: 0 not reported yet, 1 available, 2 unavailable
		if(availabilityListener != null){
			if(availabilityState == 0){
				availabilityListener.onAvailabilityChanged(isAvailable);
				availabilityState = isAvailable ? 1 : 2;
			}else if((availabilityState == 1) != isAvailable){
				availabilityListener.onAvailabilityChanged(isAvailable);
				availabilityState = isAvailable ? 1 : 2;
			}


		}
	}
	
	/**
	 * Each call builds a new main-looper Handler whose message 0 runs notifyAvailability.
	 * Returning false lets the Handler's own handleMessage also run.
	 */
	public static Handler getMainHandler(){
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: notifyAvailability(); break;
				}
				return false;
			}
		});
	}
	
	/**
	 * When config is already loaded, the listener gets an immediate success result with null data.
	 * Otherwise GameInformManager.initSdk is handed the listener to do the load.
	 */
	public static synchronized void fetchConfig(Context context, final RequestListenerAdapter l){
		if(SdkConfig.configLoaded){
			if(l != null){
				l.onResult(null, true, null, null);
			}
		}else{
			GameInformManager.initSdk(context, l);
		}
	}

}
