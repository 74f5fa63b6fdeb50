package com.dorrevik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.SdkConfig;
import com.dorrevik.util.Util;

import host.Screen;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The log-in panel as the game meets it: the facade called as the channel bridge (DlSdkUser) calls it,
 * the panel's views driven as a user would, against the platform server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPanelTest {

    private PlatformServer server;
    private Activity game;
    private ActivityController<SdkActivity> panel;
    /** What the game's log-in callback got: "code umid token" or "code msg". */
    private final List<String> told = new ArrayList<>();
    private final CallbackListener<LoginInfo> gameListener = new CallbackListener<LoginInfo>() {
        @Override
        public void callback(int code, LoginInfo info) {
            told.add(code == 2000 ? code + " " + info.getUmid() + " " + info.getToken() : code + " " + info.getMsg());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
        AtomicBoolean initDone = new AtomicBoolean();
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        await(initDone::get);
    }

    @After
    public void tearDown() {
        if (panel != null) {
            panel.pause().stop().destroy();
        }
        SdkActivity.resetState();
        SdkConfig.firstShow = true;
        LoginFragment.pendingCount = 0;
        Dorrevik.getInstance().destroy();
        DatabaseUtil.release();
        server.stop();
    }

    /** Opens the panel as the game does and shows the SDK's activity. */
    private SdkActivity open() throws Exception {
        Dorrevik.getInstance().openLoginDialog(game, gameListener);
        Intent started = shadowOf(game).getNextStartedActivity();
        panel = Robolectric.buildActivity(SdkActivity.class, started).setup().visible();
        ShadowLooper.idleMainLooper();
        return panel.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in time");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("not shown: " + a.getResources().getResourceEntryName(id), v.isShown());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void awaitTold() throws Exception {
        await(() -> !told.isEmpty());
    }

    /** An account that the user made before (at the server, as the panel's registration makes it). */
    private void existingAccount(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/account/register?username=" + name
                + "&password=" + password).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Taps the button of the alert dialog on top (a stand-in's captcha or QQ screen). */
    private static void answerDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void logInWithPassword(SdkActivity a, String name, String password) {
        if (!a.findViewById(IdRes.accountPage).isShown()) {
            tap(a, IdRes.loginIconFirst);
        }
        type(a, IdRes.accountEdit, name);
        type(a, IdRes.passwordEdit, password);
        tap(a, IdRes.loginButton);
    }

    @Test
    public void newUserRegistersByUserNameAndTheGameGetsLoginInfo() throws Exception {
        SdkActivity a = open();
        // a new user starts on the phone page; the side panel leads to the other account pages
        assertTrue(a.findViewById(IdRes.quickLoginPage).isShown());
        tap(a, IdRes.otherAccountLink);
        tap(a, IdRes.regist_icon_two);
        type(a, IdRes.registerUsername, "walker");
        type(a, IdRes.registerPassword, "secret12");
        tap(a, IdRes.registerButton);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("walker", Util.getUserTO(a).getUserName());
        assertEquals(told.get(0), "2000 " + Util.getUserTO(a).getMid() + " " + Util.getUserTO(a).getToken());
        assertNotNull(server.logins);
    }

    @Test
    public void newUserRegistersByEmailWithTheCodeSentThere() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.otherAccountLink);
        type(a, IdRes.edit_account, "mia@example.com");
        type(a, IdRes.edit_password, "secret12");
        tap(a, IdRes.btn_submit);
        await(() -> a.findViewById(IdRes.edit_vcode).isShown());
        type(a, IdRes.edit_vcode, server.logins.lastCode("mia@example.com"));
        tap(a, IdRes.btn_submit);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("mia@example.com", Util.getUserTO(a).getUserName());
    }

    @Test
    public void userLogsInWithPassword() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        logInWithPassword(a, "walker", "secret12");
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("walker", Util.getUserTO(a).getUserName());
        // the account is remembered for the next time
        assertEquals("walker", DatabaseUtil.getAllUsers().get(0).getUserName());
        // with no hint to show, the panel goes a second later
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordFailsAndTheGameIsTold() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        logInWithPassword(a, "walker", "wrong123");
        awaitTold();
        assertEquals("2001 account or password wrong", told.get(0));
        assertEquals("account or password wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(IdRes.accountPage).isShown());
        assertEquals(null, Util.getUserTO(a));
    }

    @Test
    public void userLogsInByPhoneCode() throws Exception {
        SdkActivity a = open();
        type(a, IdRes.phoneLoginPhoneEdit, "13800138000");
        tap(a, IdRes.phoneLoginSendCode);
        await(() -> server.logins.lastCode("13800138000") != null);
        type(a, IdRes.phoneLoginCodeEdit, server.logins.lastCode("13800138000"));
        tap(a, IdRes.phoneLoginButton);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("13800138000", Util.getUserTO(a).getUserName());
    }

    @Test
    public void newUserPassesTheRealNameCheck() throws Exception {
        server.logins.setRealNameRequired(true);
        SdkActivity a = open();
        type(a, IdRes.phoneLoginPhoneEdit, "13800138001");
        tap(a, IdRes.phoneLoginSendCode);
        await(() -> server.logins.lastCode("13800138001") != null);
        type(a, IdRes.phoneLoginCodeEdit, server.logins.lastCode("13800138001"));
        tap(a, IdRes.phoneLoginButton);
        await(() -> a.findViewById(IdRes.forgotPage).isShown());
        assertTrue(told.isEmpty());
        type(a, IdRes.realNameInput, "张三");
        type(a, IdRes.idNumberInput, "11010519491231002X");
        tap(a, IdRes.realNameSubmit);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("张三", server.logins.realName("13800138001")[0]);
    }

    @Test
    public void userLogsInWithQq() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        SdkActivity a = open();
        tap(a, IdRes.loginIconThird);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("QQ10001", Util.getUserTO(a).getNickName());
    }
}
