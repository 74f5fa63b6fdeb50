/*
 * Drives the SDK's member centre end to end against a local PlatformServer. setUp initialises the
 * SDK on a launched game screen, registers a fresh user through the log-in panel, then opens the
 * centre and launches the SdkActivity that the call asked the game to start. Each test reads the
 * centre's views and taps them. It then checks the KEY_LINK of the next started activity, or uses
 * SdkHost.await until server answers update the views. tearDown undoes setUp in reverse order, so
 * every test starts from a new registration.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.service.PollingService;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;

import host.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account centre as the game opens it after a log-in: Dorrevik.openMemberCenterDialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountCentreTest {

    /**
     * Started before anything else so the SDK's init request has a server to reach, and stopped
     * last in tearDown.
     */
    private PlatformServer server;
    private Activity game;
    /**
     * The user the registration in setUp stored; its mid and nick name are what the centre must
     * show.
     */
    private UserTO user;
    private SdkActivity centre;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
        AtomicBoolean initDone = new AtomicBoolean();
        // Init answers asynchronously: the callback sets initDone and the wait below blocks until
        // then, so the log-in panel opens only on an initialised SDK.
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        SdkHost.await(initDone::get);
        // a new user registers by user name in the SDK's log-in panel, as the game opens it
        AtomicInteger told = new AtomicInteger();
        // The listener records the panel's result code; zero means no answer yet, which the wait
        // below relies on.
        Dorrevik.getInstance().openLoginDialog(game, (code, info) -> told.set(code));
        // openLoginDialog only asks the game to start an activity; Robolectric does not start it,
        // so the test launches it from that intent.
        SdkActivity panel = Screen.launch(SdkActivity.class, shadowOf(game).getNextStartedActivity());
        // Taps through to the user-name registration form before filling it in.
        tap(panel, ResourceIds.IdRes.otherAccountLink);
        tap(panel, ResourceIds.IdRes.regist_icon_two);
        ((EditText) panel.findViewById(ResourceIds.IdRes.registerUsername)).setText("walker");
        ((EditText) panel.findViewById(ResourceIds.IdRes.registerPassword)).setText("secret12");
        tap(panel, ResourceIds.IdRes.registerButton);
        SdkHost.await(() -> told.get() != 0);
        // The panel must report 2000 for the registration; any other code fails setup before the
        // centre opens.
        assertEquals(2000, told.get());
        // Reads back the user the registration saved, so tests compare against whatever mid and
        // nick name the server assigned.
        user = Util.getUserTO(game);

        Dorrevik.getInstance().openMemberCenterDialog(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        centre = Screen.launch(SdkActivity.class, started);
    }

    /**
     * Clicks the view, then runs the queued main-looper tasks so the screen has reacted before the
     * next step.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Static activity state is cleared first; a panel left marked open would keep the next
        // test's log-in from starting one.
        SdkActivity.resetState();
        Dorrevik.getInstance().destroy();
        DatabaseUtil.release();
        server.stop();
    }

    /**
     * Reads a centre view's current text; the cast fails if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) centre.findViewById(id)).getText().toString();
    }

    /** The grid cell whose label is name. */
    private View menuItem(String name) {
        // Searches every touchable view in the window for one whose menu_label child matches the
        // name exactly. It returns that view's menu_item_layout, which is the view tests click. It
        // throws when no cell matches, for example before the grid is built.
        for (View v : centre.getWindow().getDecorView().getTouchables()) {
            TextView label = v.findViewById(ResourceIds.IdRes.menu_label);
            if (label != null && name.contentEquals(label.getText())) {
                return v.findViewById(ResourceIds.IdRes.menu_item_layout);
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    @Test
    public void showsTheUsersDataFromTheServer() throws Exception {
        // Points read "0" only once the server's user data has arrived, so this wait gates every
        // later check.
        SdkHost.await(() -> text(ResourceIds.IdRes.points).equals("0"));
        List<String> texts = Screen.texts(centre);
        Screen.show(centre);
        assertTrue(texts.contains(user.getNickName()));
        // The mid appears after a fixed label prefix in a single TextView.
        assertTrue(texts.contains("乐号：" + user.getMid()));
        assertTrue(texts.contains("签到"));
        assertTrue(texts.contains("消息"));
        assertTrue(texts.contains("工具"));
        // Score over threshold: a new user has 0 of 100.
        assertEquals("0/100", text(ResourceIds.IdRes.vip_score));

        // The tap opens a dialog. The first child of its content view holds the shortcut rows, and
        // the first row leads to the tasks page.
        centre.findViewById(ResourceIds.IdRes.shortcut_layout).performClick();
        assertTrue(Screen.texts(centre).contains("每日任务"));
        android.view.ViewGroup shortcuts = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        shortcuts.getChildAt(0).performClick();
        String link = shadowOf(centre).getNextStartedActivity().getStringExtra(SdkActivity.KEY_LINK);
        // The link carries a query after the path, so only its start is compared; the link itself
        // is the failure message.
        assertTrue(link, link.startsWith(server.url() + "/centre/tasks"));

        // Real time passes before the tap, as before each tap in these tests that expects a
        // started activity.
        Thread.sleep(600);
        ((View) centre.findViewById(ResourceIds.IdRes.lottery_count).getParent().getParent()).performClick();
        link = shadowOf(centre).getNextStartedActivity().getStringExtra(SdkActivity.KEY_LINK);
        assertTrue(link, link.startsWith(server.url() + "/centre/lottery"));
    }

    @Test
    public void signingInUpdatesTheCentre() throws Exception {
        SdkHost.await(() -> text(ResourceIds.IdRes.points).equals("0"));
        Thread.sleep(600);
        centre.findViewById(ResourceIds.IdRes.sign_layout).performClick();
        // The sign text changes once the server accepts the sign-in. The dialog shows a one-day
        // streak and is then dismissed so it stops being the latest dialog.
        SdkHost.await(() -> text(ResourceIds.IdRes.sign_text).equals("已签到"));
        assertTrue(Screen.texts(centre).contains("您已连续签到1天,继续加油吧"));
        ShadowDialog.getLatestDialog().dismiss();
        // once signed, a tap opens the sign-in page with the member's days
        Thread.sleep(600);
        centre.findViewById(ResourceIds.IdRes.sign_layout).performClick();
        String link = shadowOf(centre).getNextStartedActivity().getStringExtra(SdkActivity.KEY_LINK);
        // Fetches the linked page straight from the server, outside the app, to check that it
        // reflects the one-day streak.
        String page = new String(new java.net.URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("已连续签到 1 天"));

        centre.findViewById(ResourceIds.IdRes.vip_layout).performClick();
        // After the sign-in and this tap, points must reach 10 and the score must read 10 of 100.
        SdkHost.await(() -> text(ResourceIds.IdRes.points).equals("10"));
        assertEquals("10/100", text(ResourceIds.IdRes.vip_score));
    }

    @Test
    public void fetchedMessagesShowTheBadgeCount() throws Exception {
        TextView badge = menuItem("消息").findViewById(ResourceIds.IdRes.menu_badge);
        // The badge stays hidden while the user has no messages.
        assertTrue(badge.getVisibility() != View.VISIBLE);
        // Two messages are posted on the server for this user; the centre learns of them only
        // through polling.
        server.centre.postMessage(user.getMid(), "系统消息", "欢迎");
        server.centre.postMessage(user.getMid(), "活动消息", "签到有礼");
        // the log-in set the alarm that starts the polling service
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent that starts PollingService. Robolectric does
        // not fire alarms, so the test runs the service itself with that intent.
        Intent polling = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());
        Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
        SdkHost.await(() -> badge.getVisibility() == View.VISIBLE);
        // The badge shows the count with a suffix, and the SDK instance reports the same count.
        assertEquals("2条", badge.getText().toString());
        assertEquals(2, Dorrevik.getInstance().getNewMsgNum());
    }

    @Test
    public void aCachedToolPageOpensFromTheCache() throws Exception {
        Thread.sleep(600);
        menuItem("工具").performClick();
        Intent first = shadowOf(centre).getNextStartedActivity();
        // The first tap, with nothing cached, opens a remote link built from the user's mid.
        assertEquals("http://cache.example/" + user.getMid() + ".html", first.getStringExtra(SdkActivity.KEY_LINK));
        // the tap also fetched the tool's package into the cache
        File page = new File(android.os.Environment.getExternalStorageDirectory(),
                "appcache/dbtool/" + user.getMid() + "/index.html");
        // The download is asynchronous, so the test waits until the package's index page lands
        // under external storage in appcache/dbtool/<mid>.
        SdkHost.await(page::exists);

        Thread.sleep(600);
        menuItem("工具").performClick();
        Intent second = shadowOf(centre).getNextStartedActivity();
        assertNotNull(second);
        // Once the page is cached, the same tap opens the local file instead of the remote link.
        assertEquals("file://" + page.getAbsolutePath(), second.getStringExtra(SdkActivity.KEY_LINK));
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("版本 1"));
    }
}
