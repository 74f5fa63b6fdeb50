/*
 * Sets the static CaveConfig.CAVE_TARGET to GLOBAL before launching and back to CN after each
 * test. Calls go to the GooglePlayGames and GPMainActivity singletons the way the native game
 * makes them, and their answers are read from the recorded GameNative calls. await drains the main
 * looper on each round, because answers may be posted to it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.zenrezo.game.account.GooglePlayGames;
import com.zenrezo.game.pay.GPMainActivity;

import host.Screen;

import org.cocos2dx.lib.GameNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The GLOBAL build: Play Games sign-in and Google Play purchases, called as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    @Before
    public void startGlobalBuild() throws Exception {
        // Set before launching so the launched activity runs as the GLOBAL target.
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.GLOBAL;
        Screen.launch();
        ShadowLooper.idleMainLooper();
        // Clears the calls recorded while launching, so await only sees answers to the test's own
        // calls.
        GameNative.calls.clear();
    }

    @After
    public void back() {
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.CN;
    }

    /** Runs the main thread's queue and waits for the native call that starts with the prefix. */
    static String await(String prefix) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s. Unlike CloudSaveTest.result, a match is not
        // removed, so waiting twice for the same prefix returns the same entry unless the record
        // is cleared.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            for (String call : GameNative.calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(prefix + " not in " + GameNative.calls);
    }

    @Test
    public void signInAnswersTheLoginCallback() throws Exception {
        GooglePlayGames games = GooglePlayGames.getInstance();
        // The sign-in state comes back as a string, "0" before signing in and "1" after.
        assertEquals("0", games.checkGPLogin());
        games.userDoConnect();
        assertEquals("loginCallback(1)", await("loginCallback("));
        assertEquals("1", games.checkGPLogin());
        assertFalse(games.getPlayerID().isEmpty());
        // the game asks again while signed in: it is answered at once
        GameNative.calls.clear();
        games.userDoConnect();
        assertEquals("loginCallback(1)", await("loginCallback("));
    }

    @Test
    public void purchaseAnswersUnpaid() throws Exception {
        GPMainActivity.getInstance().buyIAP(50001);
        // Without payNextPurchaseInTest the purchase is not paid, and the game gets
        // buyIAPCallBack(2, 2) instead of a success.
        assertEquals("buyIAPCallBack(2, 2)", await("buyIAP"));
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        // Called before buyIAP, so this purchase ends in buyIAPSuccess and not in the unpaid
        // callback.
        IabHelper.payNextPurchaseInTest();
        GPMainActivity.getInstance().buyIAP(50003);
        String call = await("buyIAP");
        // Type 50003 is the catalogue entry priced 30, so the result JSON names iap_crystals_30,
        // marks a new purchase with platformRestore 0 and carries an order id that starts with
        // "GPA.".
        assertTrue(call, call.startsWith("buyIAPSuccess(50003, 2, {"));
        assertTrue(call, call.contains("\"platformRestore\":0"));
        assertTrue(call, call.contains("iap_crystals_30"));
        assertTrue(call, call.contains("\"transactionIndetifier\":\"GPA."));
    }
}
