/*
 * Wraps the static Chartboost SDK to cache and show rewarded videos at the "Default" location, and
 * forwards activity lifecycle events to it. init starts the SDK, installs the delegate and begins
 * caching; the lifecycle methods pass each event straight through. The delegate mostly logs. Only
 * didCompleteRewardedVideo reports a reward to the game through RewardVideoUtil, using the amount
 * the SDK supplies in that single callback.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.zenrezo.game.util.RewardVideoUtil;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;
import java.util.Map;

public class ChartBoostManager {


    private static final String TAG = "Chartboost";
    private static int level_no = 1;

    private static int eventLabel = 1;

    /**
     * Must run before the other methods: it starts the SDK and installs the delegate before
     * onCreate and before the first cache request, so callbacks from that request go to the
     * delegate.
     */
    public static void init(Activity activity) {
        String AppID = "YOUR_CHARTBOOST_APP_ID";
        String AppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
        Chartboost.startWithAppId(activity, AppID, AppSignature);

        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        Chartboost.setDelegate(delegate);

        Chartboost.onCreate(activity);

        Chartboost.cacheRewardedVideo("Default");
    }

    public static void onStart(Activity activity) {
        Chartboost.onStart(activity);
    }

    public static void onStop(Activity activity) {
        Chartboost.onStop(activity);
    }

    public static void onPause(Activity activity) {
        Chartboost.onPause(activity);
    }

    public static void onResume(Activity activity) {
        Chartboost.onResume(activity);
    }

    public static void onDestroy(Activity activity) {
        Chartboost.onDestroy(activity);
    }

    public static boolean onBackPressed() {

        return Chartboost.onBackPressed();

    }


    /**
     * Built when the class loads, so it already exists when init passes it to setDelegate.
     */
    private static ChartboostDelegate delegate = new ChartboostDelegate() {


        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.i(TAG, String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", location == null ? "null" : location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.i(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location == null ? "null" : location, error.name()));
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Log.i(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", location == null ? "null" : location));

        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", location == null ? "null" : location));
        }

        @Override
        public void didClickRewardedVideo(String location) {
            Log.i(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", location == null ? "null" : location));
        }


        // Unlike AppLovinAdManager, one callback carries both completion and the amount, so the
        // reward is sent at once; for example, reward 10 sends {"reward": 10}.
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.i(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location == null ? "null" : location, reward));
            // 观赏视频加钻
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("reward", reward);
            RewardVideoUtil.makeNativeCallbackCall(true, map);

        }


        @Override
        public boolean shouldDisplayRewardedVideo(String arg0) {
            Log.i(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", arg0 == null ? "null" : arg0));
            // Returning true lets every requested rewarded video be displayed.
            return true;
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            Log.i(TAG, new StringBuilder().append("DID FAILED TO RECORD CLICK ").append(uri == null ? "null" : uri).append(", error: ").append(error.name()).toString());
        }


        @Override
        public void willDisplayVideo(String location) {
            Log.i(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
        }
    };

    /**
     * Requests caching only; a video is shown later through loadRewardVideo, once
     * didCacheRewardedVideo has logged that the cache is filled.
     */
    public static void preloadRewardVideo() {

        Log.i(TAG, "Preloading Rewarded Interstitial Ad");
        Chartboost.cacheRewardedVideo("Default");
    }

    /**
     * Returns true only if a cached video at "Default" was shown. Otherwise it requests a new
     * cache and returns false, and the caller must call again after caching finishes.
     */
    public static boolean loadRewardVideo() {
        boolean isLoad = true;
        if (Chartboost.hasRewardedVideo("Default")) {
            String toastStr = "Loading Rewarded Interstitial From Cache";
            Log.i(TAG, toastStr);

            Chartboost.showRewardedVideo("Default");
            isLoad = true;
        } else {
            String toastStr = "Rewarded Interstitial not available in cache";
            Log.i(TAG, toastStr);
            Chartboost.cacheRewardedVideo("Default");
            isLoad = false;

        }
        return isLoad;
    }


}
