/*
 * Launches the game in its default CHANNEL_PRITATIX build against two servers started per test: a
 * PlatformServer for the SDK and a PritatixServer given the platform's URL. It then drives JNI
 * entries the way the native side calls them. logIn registers an account, opens the SDK panel the
 * game started and logs in through its form, and the tests compare GameNative.calls with what each
 * server recorded. assertLoginPanelOpened checks that the SDK activity started on its log-in page,
 * and @After tears down the panel, the SDK's static state and both servers.
 */
package com.zenrezo.game.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;
import com.pritatix.server.PritatixServer;
import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;

import host.Screen;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.GameNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The default build's channel (CN + CHANNEL_PRITATIX) from the game's start, with the JNI entries
 * called as the native game calls them: log-in, player id, sign-out, buying and its report, exit.
 */
@RunWith(RobolectricTestRunner.class)
public class PritatixChannelTest {

    private PlatformServer platform;
    private PritatixServer pritatix;
    private Activity game;
    private ActivityController<SdkActivity> panel;

    @Before
    public void startTheGame() throws Exception {
        GameNative.calls.clear();
        // no panel left open by an earlier test (static state outlives a test in the sandbox)
        SdkActivity.resetState();
        platform = PlatformServer.start();
        // Built with the platform's URL; buyingIsAnsweredUnpaid expects this server's order to
        // reach the platform under the same id.
        pritatix = new PritatixServer(platform.url()).start(0);
        game = Screen.launch();
        Screen.await(() -> platform.paths().contains("/sdk/init"));
    }

    @After
    public void stopServers() {
        if (panel != null) {
            // The panel is closed before the servers stop, and firstShow, networkRetryCount and
            // the database are reset so static SDK state stays out of the next test.
            panel.pause().stop().destroy();
        }
        SdkConfig.firstShow = true;
        LoginFragment.networkRetryCount = 0;
        DatabaseUtil.release();
        // Stopped in the reverse of their start order.
        pritatix.stop();
        platform.stop();
    }

    @Test
    public void logInOpensThePanelAndTellsTheGameItsPlayer() throws Exception {
        UserTO user = logIn();
        assertEquals("cave_player", user.getUserName());
        // After log-in the player id handed to the native side is the panel user's id.
        assertEquals(user.getUserId(), AndroidAccount.JNI_getPlayerID());
        // and the player's role is reported to the game centre
        Screen.await(() -> !platform.roles().isEmpty());
        assertEquals(user.getUserId(), platform.roles().get(0).get("mid"));
    }

    @Test
    public void aLoginThatTheChannelServerDoesNotVerifyFails() throws Exception {
        AndroidAccount.JNI_doConnect(0);
        assertLoginPanelOpened();
        UserTO user = register("cave_player", "secret12");
        // a login whose token is no session of the user's
        SdkCallbackHolder.loginListener.callback(2000, new LoginInfo(user.getUserId(), user.getUsername(), "", "forged", null));
        Screen.await(() -> GameNative.calls.contains("loginCallback(0)"));
        // A refused log-in leaves the player id at "0".
        assertEquals("0", AndroidAccount.JNI_getPlayerID());
        // and one that the panel cancelled
        GameNative.calls.clear();
        // Code 2002 with only a message reaches the game as the same loginCallback(0).
        SdkCallbackHolder.loginListener.callback(2002, new LoginInfo("cancelled"));
        Screen.await(() -> GameNative.calls.contains("loginCallback(0)"));
    }

    @Test
    public void signOutLogsOutAndReopensThePanel() throws Exception {
        logIn();
        AndroidAccount.JNI_doSignOut();
        Screen.await(() -> true);
        // Sign-out must clear the SDK's logged-in state and the player id and open the panel
        // again; logIn cleared the earlier start, so the check finds the new one.
        assertFalse(Util.isLogined(game));
        assertEquals("0", AndroidAccount.JNI_getPlayerID());
        assertLoginPanelOpened();
    }

    @Test
    public void buyingIsAnsweredUnpaid() throws Exception {
        logIn();
        MyIapUtil.JNI_buyIAP(50001);
        Screen.await(() -> GameNative.calls.contains("buyIAPCallBack(36, 2)"));
        // the order was made on the channel server (in fen) and paid for through the game centre
        Map.Entry<String, Map<String, String>> order = pritatix.orders.entrySet().iterator().next();
        assertEquals("600", order.getValue().get("amount"));
        assertEquals(order.getKey(), platform.orders().get(0).get("cp_order_id"));
        assertEquals("6.0", platform.orders().get(0).get("amount"));
        assertFalse(GameNative.calls.toString().contains("buyIAPSuccess"));
    }

    @Test
    public void aPaidOrderReachesTheGameWithItsId() throws Exception {
        // Set before log-in and purchase so the platform answers this order as paid.
        platform.setPaid(true);
        logIn();
        MyIapUtil.JNI_buyIAP(50001);
        Screen.await(() -> GameNative.calls.toString().contains("buyIAPSuccess"));
        String orderId = pritatix.orders.keySet().iterator().next();
        // The success carries product 50001, pay type 36 and a JSON body whose
        // transactionIndetifier is the channel server's order id.
        assertTrue(GameNative.calls.toString(), GameNative.calls.contains(
                "buyIAPSuccess(50001, 36, {\"platformRestore\":0,\"transactionIndetifier\":\"" + orderId + "\"})"));
    }

    @Test
    public void exitAsksAndEndsTheGame() throws Exception {
        CommonUtil.JNI_triggerExitGame();
        Screen.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.texts(game).contains("确定要退出游戏吗？"));
        // staying keeps the game
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.IdRes.dcn_exit_btn_continue).performClick();
        Screen.await(() -> true);
        assertFalse(game.isFinishing());
        assertFalse(GameNative.calls.contains("exitGame()"));

        CommonUtil.JNI_triggerExitGame();
        // The latest dialog is already non-null from the first round, so only isShowing is awaited
        // this time.
        Screen.await(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(ResourceIds.IdRes.dcn_exit_btn_exit).performClick();
        Screen.await(() -> game.isFinishing());
        assertTrue(GameNative.calls.contains("exitGame()"));
        // Besides finishing the activity the exit kills the process; ShadowProcess records the
        // kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theGamesExitTearsTheSdkDown() throws Exception {
        CommonUtil.JNI_exitGame();
        Screen.await(() -> GameNative.calls.contains("exitGame()"));
        // After JNI_exitGame the SDK's singleton must be gone.
        assertNull(Dorrevik.getInstance());
    }

    @Test
    public void withoutAChannelExitPanelTheGameShowsItsOwn() throws Exception {
        // Switched after the game has started as CHANNEL_PRITATIX; this class's @After does not
        // reset the channel, so finally restores it.
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_LIANXIANG;
        try {
            CommonUtil.JNI_triggerExitGame();
            Screen.await(() -> GameNative.calls.contains("showExitGameView()"));
            assertFalse(Screen.texts(game).contains("确定要退出游戏吗？"));
        } finally {
            CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_PRITATIX;
        }
    }

    @Test
    public void aPaymentIsReportedToAnalyticsInFen() throws Exception {
        Cocos2dxHelper.setStringForKey("KEY_KT_USER_ID", "hero-7");
        MyIapUtil.JNI_buySuccessNotify(50004, "PT42");
        Screen.await(() -> !TalkingDataAppCpa.payEvents.isEmpty());
        // The user id comes from KEY_KT_USER_ID saved through Cocos2dxHelper; the event joins user
        // id, order id, amount in fen, currency and channel, and product 50004's 68.0 is reported
        // as 6800.
        assertEquals("hero-7,PT42,6800,CNY,PRITATIX", TalkingDataAppCpa.payEvents.get(0));
    }

    /** The SDK's activity was started with its log-in panel. */
    private Intent assertLoginPanelOpened() throws Exception {
        Screen.await(() -> true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SdkActivity.POSITION_LOGIN, started.getIntExtra(SdkActivity.KEY_POSITION, 0));
        return started;
    }

    /**
     * The game asks for a log-in; on the panel the user logs in with the account "cave_player"
     * registered at the game centre; the game is told.
     */
    private UserTO logIn() throws Exception {
        register("cave_player", "secret12");
        AndroidAccount.JNI_doConnect(0);
        // The panel is built from the very intent the game started, so it opens on the page the
        // game asked for.
        panel = Robolectric.buildActivity(SdkActivity.class, assertLoginPanelOpened()).setup().visible();
        SdkActivity a = panel.get();
        ShadowLooper.idleMainLooper();
        if (!a.findViewById(IdRes.accountPage).isShown()) {
            a.findViewById(IdRes.loginIconFirst).performClick();
        }
        ((EditText) a.findViewById(IdRes.accountEdit)).setText("cave_player");
        ((EditText) a.findViewById(IdRes.passwordEdit)).setText("secret12");
        a.findViewById(IdRes.loginButton).performClick();
        Screen.await(() -> GameNative.calls.contains("loginCallback(1)"));
        // Clears the panel's start so a later assertLoginPanelOpened, as after sign-out, finds
        // only a newly started panel.
        shadowOf(game).clearNextStartedActivities();
        return Util.getUserTO(a);
    }

    private UserTO register(String name, String password) throws Exception {
        Context context = game.getApplicationContext();
        AtomicReference<Object> answer = new AtomicReference<>();
        String url = UrlBuilder.getNameRegisterUri(context, "", name, password, null).toString();
        // The SDK's own UrlBuilder and RequestDispatcher send the request, so the account lands on
        // the PlatformServer the panel logs in against.
        RequestDispatcher.enqueue(context, new JsonRequest<UserTO>(1, url, new Response.Listener<UserTO>() {
            @Override
            public void onResponse(UserTO user) {
                answer.set(user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer.set(error);
            }
        }, null, UserTO.class));
        Screen.await(() -> answer.get() != null);
        UserTO user = (UserTO) answer.get();
        // Code 2000 marks a registered account; an error answer fails at the cast above instead.
        assertEquals(2000L, user.getCode());
        return user;
    }
}
