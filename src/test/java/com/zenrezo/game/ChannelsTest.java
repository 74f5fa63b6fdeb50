/*
 * Launches the game under one CaveConfig.CAVE_CHANNEL at a time and calls its JNI entries, then
 * waits until the expected callback string appears in GameNative.calls. start picks the channel
 * and launches, and settle advances the main looper's clock and drains the GL thread. await
 * repeats settle until a call arrives or 10 s pass, and answerStartedPage runs any page started
 * for a result. One AccountServer serves the whole class, and defaultBuild restores the static
 * config each test may change.
 */
package com.zenrezo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenrezo.game.account.AndroidAccount;
import com.zenrezo.game.account.TencentMsdk;
import com.zenrezo.game.account.UCSDKUtil;
import com.zenrezo.game.pay.Game4399PayUtil;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;

import host.Screen;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.cpp.CaveConfig.CaveChannel;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.GameNative;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.AccountServer;
import standin.StandIn;

/**
 * Each store build (CaveConfig.CAVE_CHANNEL) from the game's start: the native side's log-in,
 * purchase and exit entries go through that channel's wrapper and its SDK stand-in, and the
 * answers reach the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Started once for the class, not per test, so state it keeps carries across tests;
     * refusedYueyouLoginFails puts back the static key it changes.
     */
    private static AccountServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AccountServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void defaultBuild() {
        // CaveConfig fields and StandIn.paid are static and outlive a test in the same JVM, so
        // each test ends by restoring the CN target, the CHANNEL_PRITATIX build and an unpaid
        // store.
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.CN;
        CaveConfig.CAVE_CHANNEL = CaveChannel.CHANNEL_PRITATIX;
        StandIn.paid = false;
    }

    /** Starts the game as the channel's build. */
    static Activity start(CaveChannel channel) throws Exception {
        // Set before the launch so the game starts as that build, and the log is cleared so await
        // matches only calls from this launch.
        CaveConfig.CAVE_CHANNEL = channel;
        GameNative.calls.clear();
        Activity activity = Screen.launch();
        settle();
        return activity;
    }

    /** Runs what the main thread has due, a little later in its clock, and what the GL thread has queued. */
    static void settle() throws Exception {
        // Each round moves the main clock 1100 ms, so a 5 s timer comes due within five rounds (5
        // × 1100 = 5500 ms) of await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        CountDownLatch gl = new CountDownLatch(1);
        // The latch opens only when the GL thread reaches this event, queued behind what was
        // posted there earlier; the 5 s bound fails the test rather than hanging on a stuck GL
        // thread.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(gl::countDown);
        assertTrue(gl.await(5, TimeUnit.SECONDS));
    }

    /** Waits (up to 10 s) for the call to reach the native side. */
    static void await(String call) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // contains matches a whole entry, so the argument must be the exact text, such as
        // "buyIAPCallBack(13, 3)"; the deadline is checked before each settle.
        while (!GameNative.calls.contains(call)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + call + " in " + GameNative.calls);
            }
            settle();
            // A real 50 ms pause lets other threads progress, since settle moves only the main
            // looper's clock.
            Thread.sleep(50);
        }
    }

    /** Does Android's part for an SDK page the game started for a result: runs it and hands its result back. */
    static void answerStartedPage(Activity host) throws Exception {
        // Requires a page started for a result; with none, started is null and the next line
        // throws.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The page class comes from the intent's component and runs create, start and resume with
        // that same intent, so a result it sets in those steps is read next.
        Activity page = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        // Hands the page's result code and data back to the host as an activity result.
        shadowOf(host).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    static void logsIn(CaveChannel channel) throws Exception {
        start(channel);
        AndroidAccount.JNI_doConnect(1);
        await("loginCallback(1)");
    }

    /**
     * payType and status are what the wrapper must report for an unpaid purchase of product 50001:
     * status 2 for most channels, 3 for CHANNEL_GUOPAN and CHANNEL_YUEYOU.
     */
    static void buysUnpaid(CaveChannel channel, int payType, int status) throws Exception {
        start(channel);
        MyIapUtil.JNI_buyIAP(50001);
        await("buyIAPCallBack(" + payType + ", " + status + ")");
        // Checks the whole log, so a buyIAPSuccess for any product fails the test.
        assertFalse(GameNative.calls.toString().contains("buyIAPSuccess"));
    }

    /** The store's exit page is shown; "Exit" ends the game. */
    static void exitsThroughStore(CaveChannel channel) throws Exception {
        Activity activity = start(channel);
        CommonUtil.JNI_triggerExitGame();
        // Lets the store's dialog be shown before the latest dialog is read; its positive button
        // is the exit choice.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("exitGame()");
        // Confirms the activity itself is finishing, not only that the native side heard
        // exitGame().
        assertTrue(activity.isFinishing());
    }

    @Test public void login360() throws Exception { logsIn(CaveChannel.CHANNEL_360); }
    @Test public void loginBaidu() throws Exception { logsIn(CaveChannel.CHANNEL_BAIDU); }
    @Test public void loginMuzhiwan() throws Exception { logsIn(CaveChannel.CHANNEL_MUZHIWAN); }
    @Test public void loginHuawei() throws Exception { logsIn(CaveChannel.CHANNEL_HUAWEI); }
    @Test public void loginWandoujia() throws Exception { logsIn(CaveChannel.CHANNEL_WANDOUJIA); }
    @Test public void loginAnzhi() throws Exception { logsIn(CaveChannel.CHANNEL_ANZHI); }
    @Test public void loginGuopan() throws Exception { logsIn(CaveChannel.CHANNEL_GUOPAN); }
    @Test public void loginYueyou() throws Exception { logsIn(CaveChannel.CHANNEL_YUEYOU); }

    /** The game's server refuses the YueYou log-in (it signs with another key): the game is told it failed. */
    @Test
    public void refusedYueyouLoginFails() throws Exception {
        // The key is static: changed so the server's signature check refuses the log-in, and
        // restored in finally so later tests in the same JVM can log in.
        AccountServer.yueyouSignKey = "another key";
        try {
            start(CaveChannel.CHANNEL_YUEYOU);
            AndroidAccount.JNI_doConnect(1);
            await("loginCallback(0)");
            assertFalse(GameNative.calls.contains("loginCallback(1)"));
        } finally {
            AccountServer.yueyouSignKey = "YOUR_SIGN_KEY";
        }
    }
    @Test public void loginGuaimao() throws Exception { logsIn(CaveChannel.CHANNEL_GUAIMAO); }
    @Test public void loginDianxin() throws Exception { logsIn(CaveChannel.CHANNEL_DIANXIN); }
    @Test public void loginTencent() throws Exception { logsIn(CaveChannel.CHANNEL_TENCENT); }

    @Test
    public void loginDouyu() throws Exception {
        // This channel's log-in opens a page for a result, so the test runs that page before the
        // callback can arrive.
        Activity activity = start(CaveChannel.CHANNEL_DOUYU);
        AndroidAccount.JNI_doConnect(1);
        settle();
        answerStartedPage(activity);
        await("loginCallback(1)");
    }

    @Test public void payUc() throws Exception { buysUnpaid(CaveChannel.CHANNEL_UC, MyIapUtil.PAY_TYPE_UC, 2); }
    @Test public void payBaidu() throws Exception { buysUnpaid(CaveChannel.CHANNEL_BAIDU, MyIapUtil.PAY_TYPE_BAIDU, 2); }
    @Test public void payXiaomi() throws Exception { buysUnpaid(CaveChannel.CHANNEL_XIAOMI, MyIapUtil.PAY_TYPE_XIAOMI, 2); }
    @Test public void pay4399() throws Exception { buysUnpaid(CaveChannel.CHANNEL_4399, MyIapUtil.PAY_TYPE_4399GAME, 2); }
    @Test public void payAiqiyi() throws Exception { buysUnpaid(CaveChannel.CHANNEL_AIQIYI, MyIapUtil.PAY_TYPE_AIQIYI, 2); }
    @Test public void payAnzhi() throws Exception { buysUnpaid(CaveChannel.CHANNEL_ANZHI, MyIapUtil.PAY_TYPE_ANZHI, 2); }
    @Test public void payGuopan() throws Exception { buysUnpaid(CaveChannel.CHANNEL_GUOPAN, MyIapUtil.PAY_TYPE_GUOPAN, 3); }
    @Test public void payGuaimao() throws Exception { buysUnpaid(CaveChannel.CHANNEL_GUAIMAO, MyIapUtil.PAY_TYPE_GUAIMAO, 2); }
    @Test public void payDianxin() throws Exception { buysUnpaid(CaveChannel.CHANNEL_DIANXIN, MyIapUtil.PAY_TYPE_DIANXIN, 2); }
    /** YueYou reports no failure itself: the wrapper's 5 s timer answers "cancelled". */
    @Test public void payYueyou() throws Exception { buysUnpaid(CaveChannel.CHANNEL_YUEYOU, MyIapUtil.PAY_TYPE_YUEYOU, 3); }

    @Test
    public void payDouyu() throws Exception {
        Activity activity = start(CaveChannel.CHANNEL_DOUYU);
        // The test logs in first; the payment then opens its own page, answered the same way.
        AndroidAccount.JNI_doConnect(1);
        settle();
        answerStartedPage(activity);
        await("loginCallback(1)");
        MyIapUtil.JNI_buyIAP(50001);
        settle();
        answerStartedPage(activity);
        await("buyIAPCallBack(" + MyIapUtil.PAY_TYPE_DOUYU + ", 2)");
    }

    @Test public void exit360() throws Exception { exitsThroughStore(CaveChannel.CHANNEL_360); }
    @Test public void exitUc() throws Exception { exitsThroughStore(CaveChannel.CHANNEL_UC); }
    @Test public void exitBaidu() throws Exception { exitsThroughStore(CaveChannel.CHANNEL_BAIDU); }
    @Test public void exitAiqiyi() throws Exception { exitsThroughStore(CaveChannel.CHANNEL_AIQIYI); }
    @Test public void exitAnzhi() throws Exception { exitsThroughStore(CaveChannel.CHANNEL_ANZHI); }

    /** GuoPan's exit kills the process, so here the player stays. */
    @Test
    public void exitGuopanCancelled() throws Exception {
        Activity activity = start(CaveChannel.CHANNEL_GUOPAN);
        CommonUtil.JNI_triggerExitGame();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
    }

    /** A purchase that the store reports paid (set by the test) reaches the game as a success with its order. */
    @Test
    public void paidPurchaseReachesTheGame() throws Exception {
        start(CaveChannel.CHANNEL_UC);
        // Set after start and before the purchase, so the store answers this purchase as paid.
        StandIn.paid = true;
        MyIapUtil.JNI_buyIAP(50003);
        long end = System.currentTimeMillis() + 10000;
        // Only a prefix is matched because the order id after "uc-" is not known here; 50003 is
        // the product and 13 the pay type this build reports.
        while (!GameNative.calls.toString().contains("buyIAPSuccess(50003, 13, {\"platformRestore\":0,\"transactionIndetifier\":\"uc-")) {
            assertTrue("no buyIAPSuccess in " + GameNative.calls, System.currentTimeMillis() < end);
            settle();
        }
        // the store's answer stands: the wrapper's 5 s fallback does not follow it with "cancelled"
        Thread.sleep(5500);
        settle();
        assertFalse(GameNative.calls.toString(), GameNative.calls.contains("buyIAPCallBack(13, 3)"));
    }

    /** Outside the CN target a purchase request is dropped: no store is asked. */
    @Test
    public void globalBuildDropsThePurchase() throws Exception {
        CaveConfig.CAVE_TARGET = CaveConfig.CaveTarget.GLOBAL;
        start(CaveChannel.CHANNEL_UC);
        MyIapUtil.JNI_buyIAP(50001);
        // Two rounds let work posted during the first run before the check; no entry containing
        // buyIAP may appear, neither success nor callback.
        settle();
        settle();
        assertFalse(GameNative.calls.toString().contains("buyIAP"));
    }

    /** UC's NGA video: asked for, checked, played; its end rewards the player on the native side. */
    @Test
    public void ucVideoAd() throws Exception {
        start(CaveChannel.CHANNEL_UC);
        UCSDKUtil.JNI_showVIDEONgasdk();
        settle();
        // Called only after a settle, so work posted by the show request has run first.
        UCSDKUtil.JNI_controlISNotNull();
        await("showNgasdkUI()");
        UCSDKUtil.JNI_showvideo();
        await("destoryVideo()");
    }

    /** UC's NGA interstitial comes up on resume; the banner when the game asks for it. */
    @Test
    public void ucInterstitialAndBanner() throws Exception {
        Activity activity = start(CaveChannel.CHANNEL_UC);
        // Two more rounds after start give the interstitial shown on resume time to appear before
        // the texts are read.
        settle();
        settle();
        assertTrue(Screen.texts(activity).contains("Ad (YOUR_NGA_INSERT_POS_ID)"));
        UCSDKUtil.JNI_showNgaBannersdk();
        settle();
        assertTrue(Screen.texts(activity).contains("Ad (YOUR_NGA_BANNER_POS_ID)"));
    }

    /** The MSDK VIP query of a logged-in player goes to the profile server and answers the game. */
    @Test
    public void tencentVipQuery() throws Exception {
        logsIn(CaveChannel.CHANNEL_TENCENT);
        TencentMsdk.JNI_requestXinyue();
        await("requestXinyueCallback(0, 0)");
    }

    /** 4399's promotion: without the 4399 game box installed, its download page is opened. */
    @Test
    public void promotion4399() throws Exception {
        Activity activity = start(CaveChannel.CHANNEL_4399);
        Game4399PayUtil.JNI_IntentActivity();
        settle();
        settle();
        // Only the action and host of the next started intent are checked, not its path.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("app.4399.cn", opened.getData().getHost());
    }

    @Test
    public void authorisedTencentPlayer() throws Exception {
        logsIn(CaveChannel.CHANNEL_TENCENT);
        AndroidAccount.JNI_isAuthorized();
        await("authCallback(1, 1)");
    }

    @Test
    public void authorisedBaiduPlayer() throws Exception {
        start(CaveChannel.CHANNEL_BAIDU);
        // Unlike the CHANNEL_TENCENT case, no log-in precedes this check.
        AndroidAccount.JNI_isAuthorized();
        await("authCallback(1, 1)");
    }

    /** WeChat waking the game with another account switches to it: the next log-in is that account's. */
    @Test
    public void tencentWakeUpWithAnotherAccount() throws Exception {
        Activity activity = start(CaveChannel.CHANNEL_TENCENT);
        AndroidAccount.JNI_doConnect(1);
        await("loginCallback(1)");
        // Delivered through onNewIntent as for a running activity; platform 1 and openid 20002
        // name the other account.
        Intent fromWeChat = new Intent().putExtra("platform", 1).putExtra("openid", "20002");
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, fromWeChat);
        await("tencentSwitchAcount(1)");
        // Cleared so the next await matches the second log-in, not the loginCallback(1) already
        // recorded by the first.
        GameNative.calls.clear();
        AndroidAccount.JNI_doConnect(1);
        await("loginCallback(1)");
        assertEquals("20002", TencentMsdk.openID);
    }

    @Test
    public void switchAccount360() throws Exception {
        start(CaveChannel.CHANNEL_360);
        // No log-in precedes the switch; it still answers switchAccountCallback(1).
        AndroidAccount.JNI_doSwitchAccount();
        await("switchAccountCallback(1)");
    }

    @Test
    public void signOutWandoujia() throws Exception {
        logsIn(CaveChannel.CHANNEL_WANDOUJIA);
        AndroidAccount.JNI_doSignOut();
        // Sign-out is reported with the same callback as a failed log-in.
        await("loginCallback(0)");
    }

    /** YueYou has no store exit page: the game shows its own. */
    @Test
    public void exitYueyou() throws Exception {
        start(CaveChannel.CHANNEL_YUEYOU);
        CommonUtil.JNI_triggerExitGame();
        await("showExitGameView()");
    }
}
