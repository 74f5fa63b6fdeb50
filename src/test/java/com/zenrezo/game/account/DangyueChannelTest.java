/*
 * Launches the game as the CHANNEL_DANGYUE build against a PlatformServer started per test and
 * waits for the SDK's init request before any JNI call. logIn registers an account through the
 * SDK's request path, opens the panel the game started and fills in its form. The tests check
 * GameNative.calls and what the server recorded. @After restores the channel and the SDK's static
 * state so the next test starts from the same state.
 */
package com.zenrezo.game.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.SdkConfig;
import com.zenrezo.game.util.CommonUtil;
import com.zenrezo.game.util.MyIapUtil;

import host.Screen;

import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.CaveConfig;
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

/**
 * The Dangyue store build (CN + CHANNEL_DANGYUE) from the game's start: its wrappers call the
 * game-centre SDK directly for log-in, paying and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class DangyueChannelTest {

    private PlatformServer platform;
    private Activity game;
    /**
     * Set only by logIn and still null in the exit test, which is why stopServer checks it.
     */
    private ActivityController<SdkActivity> panel;

    @Before
    public void startTheGame() throws Exception {
        // Set before the launch so the game starts as this build; resetState clears SDK activity
        // state left by an earlier test.
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_DANGYUE;
        GameNative.calls.clear();
        SdkActivity.resetState();
        platform = PlatformServer.start();
        game = Screen.launch();
        Screen.await(() -> platform.paths().contains("/sdk/init"));
    }

    @After
    public void stopServer() {
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_PRITATIX;
        if (panel != null) {
            // The panel goes through pause, stop and destroy in lifecycle order; firstShow,
            // networkRetryCount and the database are static and would otherwise carry into the
            // next test.
            panel.pause().stop().destroy();
        }
        SdkConfig.firstShow = true;
        LoginFragment.networkRetryCount = 0;
        DatabaseUtil.release();
        platform.stop();
    }

    @Test
    public void logInOpensThePanelAndTellsTheGame() throws Exception {
        UserTO user = logIn();
        // The id the panel logged in with must be the one the wrapper keeps in
        // DangYueSDKUtil.userId.
        assertEquals(user.getUserId(), DangYueSDKUtil.userId);
        // and the role is reported to the game centre
        Screen.await(() -> !platform.roles().isEmpty());
        assertEquals(user.getUserId(), platform.roles().get(0).get("mid"));
    }

    @Test
    public void buyingIsAnsweredUnpaid() throws Exception {
        logIn();
        MyIapUtil.JNI_buyIAP(50001);
        Screen.await(() -> GameNative.calls.contains("buyIAPCallBack(" + MyIapUtil.PAY_TYPE_DANGYUE + ", 2)"));
        // the order was made at the game centre for the product's price
        assertEquals("6.0", platform.orders().get(0).get("amount"));
        assertFalse(GameNative.calls.toString().contains("buyIAPSuccess"));
    }

    @Test
    public void exitGoesThroughTheSdksExitDialog() throws Exception {
        CommonUtil.JNI_triggerExitGame();
        Screen.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Clicking the dialog's exit button must finish the game's activity and tell the native
        // side exitGame().
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.IdRes.dcn_exit_btn_exit).performClick();
        Screen.await(() -> game.isFinishing());
        assertTrue(GameNative.calls.contains("exitGame()"));
    }

    /**
     * The game asks for a log-in; on the SDK's panel the user logs in with an account registered
     * at the game centre; the game is told.
     */
    private UserTO logIn() throws Exception {
        register("cave_player", "secret12");
        AndroidAccount.JNI_doConnect(0);
        Screen.await(() -> true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SdkActivity.POSITION_LOGIN, started.getIntExtra(SdkActivity.KEY_POSITION, 0));
        // visible attaches the panel's views to a window, which isShown below needs before it can
        // report true.
        panel = Robolectric.buildActivity(SdkActivity.class, started).setup().visible();
        SdkActivity a = panel.get();
        ShadowLooper.idleMainLooper();
        // The panel may open on another page; loginIconFirst switches to the account form first.
        if (!a.findViewById(IdRes.accountPage).isShown()) {
            a.findViewById(IdRes.loginIconFirst).performClick();
        }
        ((EditText) a.findViewById(IdRes.accountEdit)).setText("cave_player");
        ((EditText) a.findViewById(IdRes.passwordEdit)).setText("secret12");
        a.findViewById(IdRes.loginButton).performClick();
        Screen.await(() -> GameNative.calls.contains("loginCallback(1)"));
        return com.dorrevik.util.Util.getUserTO(a);
    }

    private void register(String name, String password) throws Exception {
        Context context = game.getApplicationContext();
        AtomicReference<Object> answer = new AtomicReference<>();
        // The URL comes from the SDK's own UrlBuilder, so the account is created at the server the
        // panel logs in against.
        String url = UrlBuilder.getNameRegisterUri(context, "", name, password, null).toString();
        RequestDispatcher.enqueue(context, new JsonRequest<UserTO>(1, url, new Response.Listener<UserTO>() {
            // The listeners store either the user or the VolleyError, and the await ends on
            // whichever arrives.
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
        // An error answer makes this cast fail; code 2000 is the registration success the test
        // expects.
        assertEquals(2000L, ((UserTO) answer.get()).getCode());
    }
}
