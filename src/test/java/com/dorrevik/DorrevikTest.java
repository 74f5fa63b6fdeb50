package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.SdkCallbackHolder;
import com.dorrevik.util.Util;

import host.Screen;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game-centre SDK's jobs, called on the game's activity the way the channel bridge (DlSdkUser) calls them. */
@RunWith(RobolectricTestRunner.class)
public class DorrevikTest {

    private PlatformServer server;
    private Activity game;
    private final AtomicBoolean initDone = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
    }

    @After
    public void tearDown() {
        if (Dorrevik.getInstance() != null) {
            Dorrevik.getInstance().destroy();
        }
        server.stop();
    }

    private Dorrevik init() throws Exception {
        Dorrevik dorrevik = Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        dorrevik.showDorrevikIconAfterLogined(true);
        dorrevik.setInitLocation(4);
        return dorrevik;
    }

    @Test
    public void initAsksTheServerAndTellsTheGame() throws Exception {
        Dorrevik dorrevik = init();
        SdkHost.await(initDone::get);
        assertSame(dorrevik, Dorrevik.getInstance());
        assertEquals("/sdk/init", server.paths().get(0));
    }

    @Test
    public void exitDialogAnswers2000OnExitAnd2002OnContinue() throws Exception {
        Dorrevik dorrevik = init();
        AtomicInteger code = new AtomicInteger();
        dorrevik.openExitDialog(game, (status, data) -> code.set(status));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(game).contains("确定要退出游戏吗？"));
        dialog.findViewById(ResourceIds.IdRes.dcn_exit_btn_exit).performClick();
        assertEquals(2000, code.get());
        assertFalse(dialog.isShowing());

        dorrevik.openExitDialog(game, (status, data) -> code.set(status));
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.IdRes.dcn_exit_btn_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2002, code.get());
    }

    @Test
    public void logoutSignsOutAndTellsTheListener() throws Exception {
        Dorrevik dorrevik = init();
        AtomicReference<String> told = new AtomicReference<>();
        dorrevik.setLogoutListener(new LogoutListener() {
            @Override
            public void onLogoutSuccess() {
                told.set("success");
            }

            @Override
            public void onLogoutError(String errorMessage) {
                told.set("error: " + errorMessage);
            }
        });
        SdkHost.signIn(game, "walker", "secret1");
        dorrevik.logout(game);
        assertEquals("success", told.get());
        assertFalse(Util.isLogined(game));

        dorrevik.logout(game);
        assertEquals("error: 请先登录", told.get());
    }

    @Test
    public void roleReportReachesTheServer() throws Exception {
        Dorrevik dorrevik = init();
        SdkHost.signIn(game, "roler", "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        dorrevik.submitGameRoleData("1", "001", "7", "hero", 1500000000000L, 1500000100000L, "3", result::set);
        SdkHost.await(() -> result.get() != null);
        assertEquals(Boolean.TRUE, result.get());
        assertEquals("hero", server.roles().get(0).get("role_name"));
    }

    @Test
    public void paymentStaysUnpaidUntilTheServerSaysPaid() throws Exception {
        Dorrevik dorrevik = init();
        SdkHost.signIn(game, "buyer", "secret1");
        AtomicInteger code = new AtomicInteger();
        AtomicReference<String> data = new AtomicReference<>();
        CallbackListener<String> listener = (status, d) -> {
            code.set(status);
            data.set(d);
        };
        dorrevik.openPaymentDialog(game, 6.0f, "gems", "gems", "cp-9", "cp-9", "1", "001", "7", "hero", listener);
        SdkHost.await(() -> code.get() != 0);
        assertEquals(2001, code.get());
        assertEquals("订单未支付", data.get());

        server.setPaid(true);
        code.set(0);
        dorrevik.openPaymentDialog(game, 6.0f, "gems", "gems", "cp-10", "cp-10", "1", "001", "7", "hero", listener);
        SdkHost.await(() -> code.get() != 0);
        assertEquals(2000, code.get());
        assertEquals(server.orders().get(1).get("order_id"), data.get());
        assertEquals("cp-10", server.orders().get(1).get("cp_order_id"));
    }

    @Test
    public void memberCentreOpensTheSdkActivity() throws Exception {
        init().openMemberCenterDialog(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SdkActivity.POSITION_MEMBER_CENTER, started.getIntExtra(SdkActivity.KEY_POSITION, 0));
    }

    @Test
    public void loginDialogKeepsTheGamesListenerAndOpensThePanel() throws Exception {
        CallbackListener<LoginInfo> listener = (status, info) -> { };
        init().openLoginDialog(game, listener);
        assertSame(listener, SdkCallbackHolder.loginListener);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.POSITION_LOGIN, started.getIntExtra(SdkActivity.KEY_POSITION, 0));
        // a second call while the panel is open (DlSdkUser's logout then login) opens no second panel
        Dorrevik.getInstance().openLoginDialog(game, listener);
        assertNull(shadowOf(game).getNextStartedActivity());
        SdkActivity.resetState();
    }

    @Test
    public void floatingIconShowsWhileSignedInAndOpensTheMemberCentre() throws Exception {
        Dorrevik dorrevik = init();
        dorrevik.resume(game);
        assertFalse(Screen.texts(game).contains("会员"));
        SdkHost.signIn(game, "floater", "secret1");
        dorrevik.resume(game);
        assertTrue(Screen.texts(game).contains("会员"));
        clickText(game.getWindow().getDecorView(), "会员");
        assertEquals(SdkActivity.POSITION_MEMBER_CENTER,
                shadowOf(game).getNextStartedActivity().getIntExtra(SdkActivity.KEY_POSITION, 0));
        dorrevik.logout(game);
        assertFalse(Screen.texts(game).contains("会员"));
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void lifecycleEndsTheInstanceOnDestroy() throws Exception {
        Dorrevik dorrevik = init();
        dorrevik.resume(game);
        dorrevik.pause();
        dorrevik.destroy();
        assertNull(Dorrevik.getInstance());
        assertNotNull(init());
    }
}
