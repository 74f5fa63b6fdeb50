/*
 * Runs the GLOBAL build under Robolectric and checks rewarded videos from the AppLovin and
 * Chartboost managers. Each test asks a manager to load a video and idles the main looper so that
 * posted work runs. It then polls GameNative.calls for the exact callback string and removes it.
 * Setup sets the target to GLOBAL before launching and clears the recorded calls, and teardown
 * puts the target back to CN after every test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Screen;

import org.cocos2dx.lib.GameNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A rewarded video on the GLOBAL build, asked for as the native game asks, ends in the reward callback. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {

    @Before
    public void startGlobalBuild() throws Exception {
        // Set before Screen.launch, so anything the launch reads from CAVE_TARGET already sees
        // GLOBAL.
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.GLOBAL;
        Screen.launch();
        // Runs the work the launch posted to the main looper before the calls are cleared, so none
        // of it lands in a test's calls.
        ShadowLooper.idleMainLooper();
        // Drops the native calls made during start-up, so awaitReward only matches callbacks
        // caused by the test.
        GameNative.calls.clear();
    }

    @After
    public void back() {
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.CN;
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 seconds. For reward 5 the expected call is
     * rewardVideo callbackResult({"result":true,"json":"{\"reward\":5}"}).
     */
    static void awaitReward(int reward) throws InterruptedException {
        String expected = "rewardVideo callbackResult({\"result\":true,\"json\":\"{\\\"reward\\\":" + reward + "}\"})";
        for (int i = 0; i < 300 && !GameNative.calls.contains(expected); i++) {
            Thread.sleep(10);
        }
        // remove returns true only if the call was recorded, and it takes the call out. A later
        // await for the same reward therefore needs a fresh callback. On failure the message lists
        // every recorded call.
        assertTrue(expected + " in " + GameNative.calls, GameNative.calls.remove(expected));
    }

    @Test
    public void appLovinVideoRewardsAndLoadsTheNext() throws Exception {
        assertTrue(AppLovinAdManager.loadRewardVideo());
        ShadowLooper.idleMainLooper();
        // REWARD_AMOUNT is a String, so it is parsed into the int that the callback JSON carries.
        awaitReward(Integer.parseInt(com.applovin.adview.AppLovinIncentivizedInterstitial.REWARD_AMOUNT));
        // the hidden ad preloads the next one
        assertTrue(AppLovinAdManager.loadRewardVideo());
        ShadowLooper.idleMainLooper();
        awaitReward(Integer.parseInt(com.applovin.adview.AppLovinIncentivizedInterstitial.REWARD_AMOUNT));
    }

    @Test
    public void chartboostVideoRewardsAndCachesAgainOnlyWhenAsked() throws Exception {
        assertTrue(ChartBoostManager.loadRewardVideo());
        ShadowLooper.idleMainLooper();
        awaitReward(com.chartboost.sdk.Chartboost.REWARD);
        // Right after a reward the first ask must return false. The ask after idling must return
        // true, so the refused ask is what sets up the next video.
        assertFalse(ChartBoostManager.loadRewardVideo());
        ShadowLooper.idleMainLooper();
        assertTrue(ChartBoostManager.loadRewardVideo());
        ShadowLooper.idleMainLooper();
        awaitReward(com.chartboost.sdk.Chartboost.REWARD);
    }
}
