/*
 * Shows AppLovin rewarded (incentivized) video ads and reports the earned reward to the game
 * through RewardVideoUtil. init starts the SDK, creates one shared ad object, preloads it and
 * builds the listeners that a later show hands to the SDK. For that reason init must run before
 * preloadRewardVideo or loadRewardVideo, which would otherwise dereference a null ad object. All
 * state is static: the reward amount, plus a flag that joins two separate SDK callbacks (server
 * reward verification and a fully watched video) into one report. After an ad is hidden or fails
 * to load, another one is preloaded.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.zenrezo.game.util.RewardVideoUtil;

import java.util.HashMap;
import java.util.Map;

public class AppLovinAdManager {

    private static final String TAG = "AppLovinAdManager";
    /**
     * The single ad object used by every call; it stays null until init runs.
     */
    private static AppLovinIncentivizedInterstitial myIncent = null;

    private static Activity mActivity = null;


    private static AppLovinAdLoadListener mAdLoadListener = null;
    private static AppLovinAdRewardListener myAdRewardListener = null;

    private static AppLovinAdVideoPlaybackListener myVideoPlaybackListener = null;

    private static AppLovinAdDisplayListener myAdDisplayListener = null;

    private static AppLovinAdClickListener myAdClickListener = null;

    /**
     * Amount sent to the game. It is set to 0 when an ad is shown and is then taken from the
     * verified reward's "amount" entry.
     */
    private static int rewardDiamondNum = 0;
    /**
     * Half of the two-step handshake in onRewardConditionMet: true means one condition has already
     * arrived, so the next call reports the reward.
     */
    private static boolean rewardComplete = false;


    public static void init(Activity actvity) {
        AppLovinAdManager.mActivity = actvity;

        AppLovinSdk.initializeSdk(actvity);
        AppLovinAdManager.myIncent = AppLovinIncentivizedInterstitial.create(AppLovinAdManager.mActivity);

        mAdLoadListener = new AppLovinAdLoadListener() {

            @Override
            public void failedToReceiveAd(int errorCode) {

                // A failed load at once requests another one, without a listener, so loading goes
                // on in the background.
                AppLovinAdManager.myIncent.preload(null);
                Log.i(TAG, "AppLovinAdManager preload  failedToReceiveAd status=" + errorCode);
            }

            @Override
            public void adReceived(AppLovinAd arg0) {
                Log.i(TAG, "AppLovinAdManager preload  adReceived");
            }
        };
        // This first preload is the only one with mAdLoadListener attached; every later preload
        // passes null.
        AppLovinAdManager.myIncent.preload(mAdLoadListener);

        myAdRewardListener = new AppLovinAdRewardListener() {

            @Override
            public void userDeclinedToViewAd(AppLovinAd arg0) {
                Log.i(TAG, "AppLovinAdManagermyAdRewardListener userDeclinedToViewAd adIdNumver=" + arg0.getAdIdNumber() + "   adType=" + arg0.getType() + "  adSize=" + arg0.getSize());

            }

            @Override
            public void userOverQuota(AppLovinAd arg0, Map arg1) {
                Log.i(TAG, "AppLovinAdManagermyAdRewardListener userOverQuota  adIdNumver=" + arg0.getAdIdNumber() + "   adType=" + arg0.getType() + "  adSize=" + arg0.getSize());

                for (Object key : arg1.keySet()) {
                    Log.i(TAG, "userOverQuota map  key=" + key + "  value=" + arg1.get(key));
                }

            }

            @Override
            public void userRewardRejected(AppLovinAd arg0, Map arg1) {
                Log.i(TAG, "AppLovinAdManagermyAdRewardListener userRewardRejected  adIdNumver=" + arg0.getAdIdNumber() + "   adType=" + arg0.getType() + "  adSize=" + arg0.getSize());
                for (Object key : arg1.keySet()) {
                    Log.i(TAG, "userRewardRejected map  key=" + key + "  value=" + arg1.get(key));
                }
            }

            @Override
            public void userRewardVerified(AppLovinAd arg0, Map arg1) {

                Log.i(TAG, "AppLovinAdManagermyAdRewardListener userRewardVerified  adIdNumver=" + arg0.getAdIdNumber() + "   adType=" + arg0.getType() + "  adSize=" + arg0.getSize());
                for (Object key : arg1.keySet()) {
                    Log.i(TAG, "userRewardVerified map  key=" + key + "  value=" + arg1.get(key));

                    // The value is converted through Double before truncating, so text like "25.0"
                    // gives 25 and "7.9" gives 7. An unparsable value leaves rewardDiamondNum
                    // unchanged, which is 0 after a show.
                    if (String.valueOf(key).equals("amount")) {
                        try {
                            rewardDiamondNum = Double.valueOf(String.valueOf(arg1.get(key))).intValue();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Counts as one of the two conditions whether or not an amount entry was found;
                // without one, the report carries 0.
                onRewardConditionMet();
            }

            @Override
            public void validationRequestFailed(AppLovinAd arg0, int arg1) {
                Log.i(TAG, "AppLovinAdManagermyAdRewardListener validationRequestFailed  adIdNumver=" + arg0.getAdIdNumber() + "   adType=" + arg0.getType() + "  adSize=" + arg0.getSize() + "  arg1" + arg1);
            }
        };

        myVideoPlaybackListener = new AppLovinAdVideoPlaybackListener() {

            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
                Log.i(TAG, "AppLovinAdManagermyVideoPlaybackListener videoPlaybackBegan  adIdNumver=" + ad.getAdIdNumber() + "   adType=" + ad.getType() + "  adSize=" + ad.getSize());
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                Log.i(TAG, "AppLovinAdManagermyVideoPlaybackListener videoPlaybackEnded  adIdNumver=" + ad.getAdIdNumber() + "   adType=" + ad.getType() + "  adSize=" + ad.getSize() + "   arg1=" + percentViewed + "   arg2=" + fullyWatched + "  rewardDiamondNum=" + rewardDiamondNum);


                // Only a complete viewing counts as the second condition; a partial view is only
                // logged with its percentViewed.
                if (fullyWatched) {
                    onRewardConditionMet();
                }

            }
        };

        myAdDisplayListener = new AppLovinAdDisplayListener() {

            @Override
            public void adHidden(AppLovinAd ad) {

                Log.i(TAG, "AppLovinAdManagermyAdDisplayListener adHidden  adIdNumver=" + ad.getAdIdNumber() + "   adType=" + ad.getType() + "  adSize=" + ad.getSize());

                //  关闭的话 在预加载广告
                AppLovinAdManager.myIncent.preload(null);

            }

            @Override
            public void adDisplayed(AppLovinAd ad) {
                Log.i(TAG, "AppLovinAdManagermyAdDisplayListener adDisplayed  adIdNumver=" + ad.getAdIdNumber() + "   adType=" + ad.getType() + "  adSize=" + ad.getSize());
            }
        };

        myAdClickListener = new AppLovinAdClickListener() {

            @Override
            public void adClicked(AppLovinAd ad) {
                Log.i(TAG, "AppLovinAdManagermyAdClickListener adClicked  adIdNumver=" + ad.getAdIdNumber() + "   adType=" + ad.getType() + "  adSize=" + ad.getSize());
            }
        };

    }


    public static void onResume() {

    }

    public static void preloadRewardVideo() {
        Log.i(TAG, "AppLovinAdManagerPreloading Rewarded Interstitial Ad");
        AppLovinAdManager.myIncent.preload(null);
    }


    /**
     * Returns true when a ready ad was shown. It returns false when none was ready, after starting
     * a new preload, and the caller must try again later.
     */
    public static boolean loadRewardVideo() {
        boolean isLoad = true;
        // These values of true and 100 are reset to false and 0 only when an ad is shown; when no
        // ad is ready, they remain as set here.
        AppLovinAdManager.rewardComplete = true;
        AppLovinAdManager.rewardDiamondNum = 100;
        Log.i(TAG, "AppLovinAdManager loadRewardVideo");
        if (AppLovinAdManager.myIncent.isAdReadyToDisplay()) {
            // Clearing both before show starts a fresh handshake, so a condition left over from an
            // earlier ad cannot complete this one.
            AppLovinAdManager.rewardComplete = false;
            AppLovinAdManager.rewardDiamondNum = 0;

            // The four listeners built in init are passed on every show; each is still null if
            // init has not run.
            AppLovinAdManager.myIncent.show(AppLovinAdManager.mActivity, AppLovinAdManager.myAdRewardListener, AppLovinAdManager.myVideoPlaybackListener, AppLovinAdManager.myAdDisplayListener, AppLovinAdManager.myAdClickListener);

            Log.i(TAG, "AppLovinAdManager loadRewardVideo  show success");
            isLoad = true;
        } else {
            Log.i(TAG, "AppLovinAdManager loadRewardVideo  show failse");

            AppLovinAdManager.myIncent.preload(null);

            isLoad = false;
        }
        return isLoad;
    }


    /**
     * The reward needs both the server's verification and a fully watched video, in either order:
     * the first of the two only marks itself, the second reports the amount to the game.
     */
    private static void onRewardConditionMet() {
        // Example: the fully-watched callback arrives first, the flag goes from false to true and
        // nothing is sent. Verification then sets the amount to 25 and calls again. The flag is
        // true, so {"reward": 25} goes to the game and the flag returns to false.
        if (rewardComplete) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("reward", rewardDiamondNum);
            // Uses the same true argument and "reward" key as ChartBoostManager, so the game
            // receives the same shape from both ad networks.
            RewardVideoUtil.makeNativeCallbackCall(true, map);
            AppLovinAdManager.rewardComplete = false;
        } else {
            AppLovinAdManager.rewardComplete = true;
        }
    }

    public static void onDestroy() {
        Log.i(TAG, "AppLovinAdManager onDestroy");
    }
}
