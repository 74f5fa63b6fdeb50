/*
 * Exercises the SDK's log-in panel end to end. Each test starts the local platform server and a
 * game screen, inits the SDK, and opens the panel through the Dorrevik facade. It then types into
 * and taps the panel's views and waits for the game's CallbackListener, whose answers are appended
 * to told as text, so assertions compare codes, ids and messages as strings. endRun clears the
 * statics and singletons that outlive a test in one JVM, and nextGameStart uses it to imitate a
 * fresh process while saved accounts stay in storage.
 */
package com.dorrevik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Set by open; endRun takes it through pause, stop and destroy so the next open builds a fresh
     * activity.
     */
    private ActivityController<SdkActivity> panel;
    /** What the game's log-in callback got: "code umid token" or "code msg". */
    private final List<String> told = new ArrayList<>();
    private final CallbackListener<LoginInfo> gameListener = new CallbackListener<LoginInfo>() {
        @Override
        public void callback(int code, LoginInfo info) {
            // Success is code 2000 and carries umid and token; any other code is recorded with its
            // message, e.g. "2001 account or password wrong".
            told.add(code == 2000 ? code + " " + info.getUmid() + " " + info.getToken() : code + " " + info.getMsg());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
        // Init must have completed before any test opens the panel.
        startSdk();
    }

    private void startSdk() throws Exception {
        AtomicBoolean initDone = new AtomicBoolean();
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        await(initDone::get);
    }

    @After
    public void tearDown() {
        endRun();
        server.stop();
    }

    /** The game's run ends as the process does: the panel and the SDK go, with what they held in memory. */
    private void endRun() {
        if (panel != null) {
            panel.pause().stop().destroy();
            panel = null;
        }
        // These statics outlive an activity: the first-show flag, the network retry counter and
        // the remark cache would otherwise carry over into the next test or the next simulated
        // start.
        SdkActivity.resetState();
        SdkConfig.firstShow = true;
        LoginFragment.networkRetryCount = 0;
        LoginFragment.accountRemarkCache.clear();
        // Drops the in-memory SDK and database helper; what was written to storage stays, which
        // nextGameStart depends on.
        Dorrevik.getInstance().destroy();
        DatabaseUtil.release();
    }

    /** Opens the panel as the game does and shows the SDK's activity. */
    private SdkActivity open() throws Exception {
        Dorrevik.getInstance().openLoginDialog(game, gameListener);
        // openLoginDialog starts SdkActivity from the game, so its intent is taken from the game's
        // shadow and run through the whole lifecycle to visible, letting views report isShown.
        Intent started = shadowOf(game).getNextStartedActivity();
        panel = Robolectric.buildActivity(SdkActivity.class, started).setup().visible();
        ShadowLooper.idleMainLooper();
        return panel.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Unlike SdkHost.await, this loop moves the looper clock 10 ms per turn and sleeps 10 ms
        // of real time for the server thread, giving up after 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // the panel posts its requests a moment later: the clock goes on as the test waits
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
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
        // performClick alone also fires on a hidden view, so the check fails with the view's
        // resource name when the wrong page is showing.
        assertTrue("not shown: " + a.getResources().getResourceEntryName(id), v.isShown());
        v.performClick();
        // Runs the work the click queued before the caller looks at the result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first walk that gathers the text of every TextView, which includes buttons and edit
     * fields.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private void awaitTold() throws Exception {
        // Ends as soon as the game's callback has recorded any answer.
        await(() -> !told.isEmpty());
    }

    /** An account that the user made before (at the server, as the panel's registration makes it). */
    private void existingAccount(String name, String password) throws Exception {
        // Registers directly over HTTP, with name and password in the query, so the account exists
        // before the panel opens; closing the stream releases the connection.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/account/register?username=" + name
                + "&password=" + password).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Taps the button of the alert dialog on top (a stand-in's captcha or QQ screen). */
    private static void answerDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only checks that an alert dialog exists; callers first wait until it is showing.
        assertNotNull(d);
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The game's next start after a run that ended with the player signed in (no sign-out). */
    private void nextGameStart() throws Exception {
        endRun();
        // Cleared so the answer from the new start is told.get(0).
        told.clear();
        startSdk();
    }

    private void logInWithPassword(SdkActivity a, String name, String password) {
        // The password page may already be showing from an earlier try, e.g. during the three
        // wrong passwords; the first icon is tapped only when it isn't.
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
        // The side panel's link leads to the account pages, and the second register icon opens the
        // user-name form.
        tap(a, IdRes.otherAccountLink);
        tap(a, IdRes.regist_icon_two);
        type(a, IdRes.registerUsername, "walker");
        type(a, IdRes.registerPassword, "secret12");
        tap(a, IdRes.registerButton);
        awaitTold();
        // The recorded answer is the failure message, so a failure shows what the game got.
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("walker", Util.getUserTO(a).getUserName());
        // The game receives the saved user's mid as umid, together with the same token.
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
        // The first submit asks the server to send a code; the code field appears once it answers,
        // and the second submit with the server's last code completes the registration.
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
        // with no hint to show, the panel goes a second later; the messages are polled from now on
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        android.app.AlarmManager alarms = (android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE);
        // Messages are polled every 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void wrongPasswordFailsAndTheGameIsTold() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        logInWithPassword(a, "walker", "wrong123");
        awaitTold();
        // Code 2001 passes the server's message on unchanged, to the game and as a toast; the
        // password page stays and no user is saved.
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
        // The server records the sent code asynchronously after the panel's request, so the test
        // waits until it is there.
        await(() -> server.logins.lastCode("13800138000") != null);
        type(a, IdRes.phoneLoginCodeEdit, server.logins.lastCode("13800138000"));
        tap(a, IdRes.phoneLoginButton);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("13800138000", Util.getUserTO(a).getUserName());
        // an account without a password of its own is asked to set one, then the panel goes
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // After one second the hint asking the user to set a password is the latest dialog, and
        // confirming it finishes the panel.
        android.app.Dialog hint = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(a).toString(), Screen.texts(a).contains("设置密码"));
        assertTrue(Screen.texts(a).contains("您的游戏账号为" + Util.getUserTO(a).getMid() + "，为了您的账号安全设置密码吧"));
        hint.findViewById(com.dorrevik.util.ResourceIds.IdRes.dcn_dialog_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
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
        // With real names required, the panel moves to the page holding the name and ID fields,
        // and the game hears nothing until they are submitted.
        await(() -> a.findViewById(IdRes.forgotPage).isShown());
        assertTrue(told.isEmpty());
        type(a, IdRes.realNameInput, "张三");
        type(a, IdRes.idNumberInput, "11010519491231002X");
        Thread.sleep(600); // the page takes a second tap within half a second for a double tap
        tap(a, IdRes.realNameSubmit);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        // realName returns the stored name first and the ID number second.
        assertEquals("张三", server.logins.realName("13800138001")[0]);
    }

    @Test
    public void userLogsInWithQq() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // With a package under QQ's name installed, the panel takes the QQ route, whose screen
        // here is an alert dialog answered positively.
        shadowOf(game.getPackageManager()).installPackage(qq);
        SdkActivity a = open();
        tap(a, IdRes.loginIconThird);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("QQ10001", Util.getUserTO(a).getNickName());
    }

    @Test
    public void userLogsInWithWeiboThroughTheWebPage() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.loginIconFourth);
        // The fourth icon starts the link screen for a result instead of logging in directly.
        Intent link = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SdkActivity.POSITION_LINK, link.getIntExtra(SdkActivity.KEY_POSITION, 0));
        // the user follows the page's link; the link screen hands back where it leads
        String page = new String(readAll(new URL(link.getStringExtra(SdkActivity.KEY_LINK))), "UTF-8");
        String back = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">"));
        shadowOf(a).receiveResult(link, Activity.RESULT_OK, new Intent().putExtra(SdkActivity.RESULT_URL, back));
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        assertEquals("sina_wb20001", Util.getUserTO(a).getUserName());
    }

    private static byte[] readAll(URL url) throws Exception {
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void savedAccountLogsInByItselfAndIsListedWithItsRemark() throws Exception {
        existingAccount("walker", "secret12");
        logInWithPassword(open(), "walker", "secret12");
        awaitTold();
        // The automatic log-in's answer must start with the saved mid and still differ from this
        // first one.
        String first = told.get(0);
        nextGameStart();
        // the saved session logs in without a password once the player allows reading the phone state,
        // which the app requests, as it does the storage that keeps the saved accounts
        List<String> requested = Arrays.asList(game.getPackageManager().getPackageInfo(game.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(requested.contains("android.permission.READ_PHONE_STATE"));
        assertTrue(requested.contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        // Granted before open, the permission lets the panel log in by itself with no tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        SdkActivity a = open();
        awaitTold();
        String mid = String.valueOf(DatabaseUtil.getAllUsers().get(0).getMid());
        assertTrue(told.get(0), told.get(0).startsWith("2000 " + mid + " "));
        assertTrue(!told.get(0).equals(first));
        // without that permission the account page shows the saved account and its list, with the
        // server's remark (its last log-in)
        nextGameStart();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        a = open();
        assertTrue(a.findViewById(IdRes.accountPage).isShown());
        // The remark comes from the server after the page shows, so the list is opened only once
        // the cache holds it.
        await(() -> !LoginFragment.accountRemarkCache.isEmpty());
        tap(a, IdRes.accountListButton);
        List<String> texts = new ArrayList<>();
        // The list's texts aren't looked for in the activity alone: every root view that
        // WindowManagerGlobal holds is searched.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            collectTexts(windows.getRootView(name), texts);
        }
        // An entry reads mid, name, then the remark in parentheses; the test checks only that it
        // begins with "(20".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(mid + " walker (20")));
    }

    @Test
    public void forgotPasswordOpensTheHelpPage() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.loginIconFirst);
        tap(a, IdRes.forgotPassword);
        // The help page's intent is taken from the application's shadow, not the activity's, and
        // the panel itself finishes.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SdkActivity.POSITION_LINK, page.getIntExtra(SdkActivity.KEY_POSITION, 0));
        assertTrue(page.getStringExtra(SdkActivity.KEY_LINK).contains("findPassWord"));
        assertTrue(a.isFinishing());
    }

    // ---- the rules that the pages rest on ----

    @Test
    public void threeWrongPasswordsBringTheCaptchaWhichLetsTheRightOneIn() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        // Each wrong try is awaited and cleared, so told holds one answer per try.
        for (int i = 0; i < 3; i++) {
            logInWithPassword(a, "walker", "wrong123");
            awaitTold();
            told.clear();
        }
        logInWithPassword(a, "walker", "secret12");
        // The correct fourth password isn't let through directly: the captcha dialog shows first
        // and the game hears nothing until it is passed.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(told.isEmpty());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
    }

    @Test
    public void closingTheCaptchaLeavesTheUserOut() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        for (int i = 0; i < 3; i++) {
            logInWithPassword(a, "walker", "wrong123");
            awaitTold();
            told.clear();
        }
        logInWithPassword(a, "walker", "secret12");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Refusing the captcha keeps the password page, saves no user and tells the game nothing.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.findViewById(IdRes.accountPage).isShown());
        assertEquals(null, Util.getUserTO(a));
        assertTrue(told.isEmpty());
    }

    @Test
    public void passwordLoginOfAnAccountWithoutRealNameIsHeldUntilItIsGiven() throws Exception {
        existingAccount("walker", "secret12");
        server.logins.setRealNameRequired(true);
        SdkActivity a = open();
        logInWithPassword(a, "walker", "secret12");
        await(() -> a.findViewById(IdRes.forgotPage).isShown());
        // a wrong ID card is refused by the page before it asks the server
        type(a, IdRes.realNameInput, "张三");
        // This number fails the page's ID check, so only a toast appears and nothing is sent; the
        // number ending in X below passes.
        type(a, IdRes.idNumberInput, "110105194912310021");
        tap(a, IdRes.realNameSubmit);
        assertEquals("身份证号码校验失败，请重新输入", ShadowToast.getTextOfLatestToast());
        type(a, IdRes.idNumberInput, "11010519491231002X");
        Thread.sleep(600); // the page takes a second tap within half a second for a double tap
        tap(a, IdRes.realNameSubmit);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
        // The second field of realName holds the ID number as submitted.
        assertEquals("11010519491231002X", server.logins.realName("walker")[1]);
    }

    @Test
    public void userNameRulesAreCheckedBeforeAnythingIsSent() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.otherAccountLink);
        tap(a, IdRes.regist_icon_two);
        // Each row is name, password and expected toast; the final check finds no /account/
        // request at the server, so every case is caught on the device.
        String[][] cases = {
            {"", "secret12", "请输入用户名"},
            {"w", "secret12", "用户名至少2位"},
            {"1walker", "secret12", "用户名须以字母开头"},
            {"walker-1", "secret12", "用户名为2-10位字母、数字或下划线"},
            {"walker", "", "请输入密码"},
            {"walker", "12345", "密码长度为6-16位"},
            {"walker", "secret_12", "密码只能是字母和数字"},
        };
        for (String[] c : cases) {
            type(a, IdRes.registerUsername, c[0]);
            type(a, IdRes.registerPassword, c[1]);
            tap(a, IdRes.registerButton);
            // The message names the failing case, e.g. "w/secret12".
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.paths().stream().noneMatch(p -> p.startsWith("/account/")));
    }

    @Test
    public void aTakenUserNameIsNotRegisteredAgain() throws Exception {
        existingAccount("walker", "secret12");
        SdkActivity a = open();
        tap(a, IdRes.otherAccountLink);
        tap(a, IdRes.regist_icon_two);
        type(a, IdRes.registerUsername, "walker");
        type(a, IdRes.registerPassword, "other123");
        tap(a, IdRes.registerButton);
        awaitTold();
        // The game gets a generic 2001 message, while the toast carries the one about the taken
        // name.
        assertEquals("2001 请求失败，请重试", told.get(0));
        assertEquals("该账号已注册，点击“已有帐号”马上登录吧", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPhoneCodeIsRefused() throws Exception {
        SdkActivity a = open();
        type(a, IdRes.phoneLoginPhoneEdit, "13800138000");
        tap(a, IdRes.phoneLoginSendCode);
        await(() -> server.logins.lastCode("13800138000") != null);
        // Picks a six-digit code sure to differ from the real one.
        String wrong = server.logins.lastCode("13800138000").equals("000000") ? "111111" : "000000";
        type(a, IdRes.phoneLoginCodeEdit, wrong);
        tap(a, IdRes.phoneLoginButton);
        awaitTold();
        assertEquals("2001 验证码错误", told.get(0));
        assertTrue(a.findViewById(IdRes.quickLoginPage).isShown());
    }

    @Test
    public void networkErrorsAreRetriedThreeTimesThenReported() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.loginIconFirst);
        // Stopped after the page is open, so every log-in request fails to connect.
        server.stop();
        logInWithPassword(a, "walker", "secret12");
        // A longer wait than await: the retries are spread out, so the clock moves 500 ms per turn
        // for up to 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (told.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Exactly one answer after all retries, so only the last failure reaches the game.
        assertEquals(1, told.size());
        assertTrue(told.get(0), told.get(0).startsWith("2001 "));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // Restarted so that tearDown's stop has a running server.
        server = PlatformServer.start();
    }

    @Test
    public void closingThePanelTellsTheGameItWasCancelled() throws Exception {
        SdkActivity a = open();
        tap(a, IdRes.closeButton);
        // The cancel code 2002 arrives during the tap's looper run, so no await is needed.
        assertEquals("2002 已取消登录", told.get(0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void threeWrongPhoneCodesBringTheCaptchaBeforeTheRightOne() throws Exception {
        SdkActivity a = open();
        type(a, IdRes.phoneLoginPhoneEdit, "13800138002");
        tap(a, IdRes.phoneLoginSendCode);
        await(() -> server.logins.lastCode("13800138002") != null);
        String code = server.logins.lastCode("13800138002");
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Wrong codes lead to the captcha as wrong passwords do, and the code that was sent still
        // works after the captcha.
        for (int i = 0; i < 3; i++) {
            type(a, IdRes.phoneLoginCodeEdit, wrong);
            tap(a, IdRes.phoneLoginButton);
            awaitTold();
            told.clear();
        }
        type(a, IdRes.phoneLoginCodeEdit, code);
        tap(a, IdRes.phoneLoginButton);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitTold();
        assertTrue(told.get(0), told.get(0).startsWith("2000 "));
    }
}
