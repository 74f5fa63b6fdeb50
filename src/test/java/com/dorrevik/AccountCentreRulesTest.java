/*
 * Checks the account centre against a local PlatformServer. Each test starts the server, a host
 * activity and the Dorrevik SDK, and signs in a user before acting on centre pages, the tool
 * cache, the message filters and settings, or the floating menu page. Steps that run in the
 * background are awaited with SdkHost.await. tearDown destroys the SDK and stops the server, so no
 * test reuses the previous one's instance.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.to.CenterMessageTO;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.fragment.FabMenuFragment;
import com.dorrevik.fragment.MsgSettingsFragment;
import com.dorrevik.fragment.login.MessageManager;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.Util;
import com.dorrevik.util.dbcache.DbCacheManager;
import com.dorrevik.widget.fab.FloatingActionButton;
import com.dorrevik.widget.fab.FloatingActionsMenu;

import host.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the account centre's jobs rest on: sign-in answers, the tool cache's links, message filters, settings, the FAB page. */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreRulesTest {

    private PlatformServer server;
    private Activity game;
    private UserTO user;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        game = Screen.launch();
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> { });
        // The name ends in nanoTime modulo 100000, so names differ from test to test.
        user = SdkHost.signIn(game, "rules" + System.nanoTime() % 100000, "secret1");
    }

    @After
    public void tearDown() {
        Dorrevik.getInstance().destroy();
        server.stop();
    }

    private SdkActivity openCentre() {
        Dorrevik.getInstance().openMemberCenterDialog(game);
        // openMemberCenterDialog only starts an activity; the recorded intent is taken and
        // launched here so the centre actually runs.
        return Screen.launch(SdkActivity.class, shadowOf(game).getNextStartedActivity());
    }

    /** An SDK activity showing fragment (a screen that no position opens). */
    private SdkActivity host(Fragment fragment) {
        SdkActivity activity = Screen.launch(SdkActivity.class, new Intent(game, SdkActivity.class));
        // commitNow adds the fragment at once, so its views can be found as soon as this method
        // returns.
        activity.getFragmentManager().beginTransaction().add(ResourceIds.IdRes.dcn_sdk_content, fragment).commitNow();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signInAnswersOtherThan2000LeaveTheUserUnsignedAndSignedTapsOpenTheSignPage() throws Exception {
        SdkActivity centre = openCentre();
        // Waits until the centre shows its first data before any tap.
        SdkHost.await(() -> text(centre, ResourceIds.IdRes.points).equals("0"));
        // signed elsewhere today (another device): the server refuses this one
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/centre/sign?token=" + user.getToken()).openConnection();
        // The direct sign through the server succeeds, so the centre's own sign-in below comes
        // second on the same day.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        Thread.sleep(600);
        centre.findViewById(ResourceIds.IdRes.sign_layout).performClick();
        SdkHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast says the user already signed today; the button keeps its unsigned label 签到,
        // and no dialog opens.
        assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
        assertEquals("签到", text(centre, ResourceIds.IdRes.sign_text));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // once the centre knows the user has signed, a tap opens the sign-in page instead
        centre.findViewById(ResourceIds.IdRes.vip_layout).performClick();
        SdkHost.await(() -> {
            // the sign button follows the VIP answer 200 ms later
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return text(centre, ResourceIds.IdRes.sign_text).equals("已签到");
        });
        Thread.sleep(600);
        centre.findViewById(ResourceIds.IdRes.sign_layout).performClick();
        // The sign-in page opens in SdkActivity, with its address in KEY_LINK.
        String link = shadowOf(centre).getNextStartedActivity().getStringExtra(SdkActivity.KEY_LINK);
        assertTrue(link, link.startsWith(server.url() + "/centre/sign/page?"));
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void toolCacheMapsItsOwnPagesToTheCachedFilesOnly() throws Exception {
        Context context = game.getApplicationContext();
        File dir = new File(Environment.getExternalStorageDirectory(), "appcache/dbtool/77");
        String base = DbCacheManager.BASE_URL;
        // nothing cached yet: links stay as they are
        assertEquals(base + "77.html", new DbCacheManager(context, 77, base + "77.html").resolveUrl(base + "77.html"));

        // The manager below is built after these files are written, so it finds the config.
        write(new File(dir, "config.ini"), "{\"version\":3,\"remoteUrl\":\"" + base + "77.html\",\"localUrl\":\"home/index.html\",\"baseUrl\":\"" + base + "\"}");
        write(new File(dir, "img/a.html"), "a");
        DbCacheManager cache = new DbCacheManager(context, 77, base + "77.html");
        // the tool's own page goes to the config's local page
        assertEquals("file://" + dir.getAbsolutePath() + "/home/index.html", cache.resolveUrl(base + "77.html"));
        // another tool's page and pages of other sites stay remote
        assertEquals(base + "78.html", cache.resolveUrl(base + "78.html"));
        assertEquals("http://other.example/77.html", cache.resolveUrl("http://other.example/77.html"));
        // a cached sub-page keeps its query and is marked local; one not in the cache stays remote
        assertEquals("file://" + dir.getAbsolutePath() + "/img/a.html?x=1&isLocal=true", cache.resolveUrl(base + "img/a.html?x=1"));
        assertEquals(base + "img/b.html", cache.resolveUrl(base + "img/b.html"));
    }

    @Test
    public void toolPackagesAreFetchedOncePerVersion() throws Exception {
        SdkActivity centre = openCentre();
        DrogueMenuTo menu = new DrogueMenuTo();
        String url = DbCacheManager.BASE_URL + user.getMid() + ".html";
        File page = new File(Environment.getExternalStorageDirectory(), "appcache/dbtool/" + user.getMid() + "/index.html");
        String zip1 = "/dbtool/" + user.getMid() + "-1.zip";
        menu.setUrl(url);
        // The first call for the user's tool downloads version 1 and unpacks index.html, which the
        // await waits for.
        new DbCacheManager(centre, user.getMid(), url).handleMenu(centre, menu);
        SdkHost.await(() -> page.exists());

        // the same version again: asked, not fetched
        menu.setUrl(url);
        new DbCacheManager(centre, user.getMid(), url).handleMenu(centre, menu);
        // Two update checks, one per call, show the second call asked the server; the pause then
        // gives a late download time to appear before the zip fetches are counted.
        SdkHost.await(() -> server.paths().stream().filter("/centre/dbtool/update"::equals).count() == 2);
        Thread.sleep(200);
        // The version 1 zip was fetched once in all, so an unchanged version reuses the cached
        // files.
        assertEquals(1, server.paths().stream().filter(zip1::equals).count());

        // a newer version replaces the cached page
        server.centre.updateTool(user.getMid());
        menu.setUrl(url);
        // After updateTool raised the server's version, this third call downloads again, and the
        // page comes to contain 版本 2, version 2.
        new DbCacheManager(centre, user.getMid(), url).handleMenu(centre, menu);
        SdkHost.await(() -> new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8").contains("版本 2"));
    }

    @Test
    public void toolMenuLinksOutsideTheCacheStillOpen() throws Exception {
        SdkActivity centre = openCentre();
        DrogueMenuTo menu = new DrogueMenuTo();
        menu.setUrl("http://other.example/page.html");
        // A link outside the cache base opens unchanged as a remote page in SdkActivity.
        new DbCacheManager(centre, user.getMid(), menu.getUrl()).handleMenu(centre, menu);
        assertEquals("http://other.example/page.html",
                shadowOf(centre).getNextStartedActivity().getStringExtra(SdkActivity.KEY_LINK));
    }

    private static CenterMessageTO message(long type, long time, String unread, String status) {
        CenterMessageTO m = new CenterMessageTO();
        // message() gives each message the same number as its id and its time, so the keys below
        // ending in 300 and 500 fit either.
        m.setId(time);
        m.setType(type);
        m.setTime(time);
        m.setUnreadFlag(unread);
        m.setStatus(status);
        return m;
    }

    @Test
    public void messageFiltersFollowTheSettingsCancelTimesAndReadStatus() throws Exception {
        Context context = game.getApplicationContext();
        CenterMessageTO system = message(1, 100, "1", "s1");
        CenterMessageTO activity = message(3, 200, "1", "s2");
        // Saving false under MSG_PREFIX_KEY plus type 3 turns that type off, so the activity
        // message drops out and the system one stays.
        Util.sharedPreferencesSave(context, MsgSettingsFragment.MSG_PREFIX_KEY + 3, false);
        assertEquals(Arrays.asList(system), MessageManager.filterEnabledMessages(context, Arrays.asList(system, activity)));

        // a type-8888 notice cancelled at or after its time is dropped; a newer one stays
        CenterMessageTO oldNotice = message(8888, 300, "0", null);
        CenterMessageTO newNotice = message(8888, 500, "0", null);
        // Both notices have a cancel time of 400. 300 is not after 400, so that notice is dropped;
        // 500 is after it, so it stays.
        Util.sharedPreferencesSave("dj_MESSAGE_SP_KEY" + 300, 400L, context);
        Util.sharedPreferencesSave("dj_MESSAGE_SP_KEY" + 500, 400L, context);
        List<CenterMessageTO> list = new ArrayList<>(Arrays.asList(oldNotice, newNotice, system));
        // What remains keeps its input order.
        assertEquals(Arrays.asList(newNotice, system), MessageManager.removeReadMessages(context, list));
        // no status saved for the type: the unread flag stays
        assertEquals("1", system.getUnreadFlag());
    }

    @Test
    public void readReportsLowerTheCount() throws Exception {
        Context context = game.getApplicationContext();
        server.centre.postMessage(user.getMid(), "系统消息", "欢迎");
        server.centre.postMessage(user.getMid(), "活动消息", "签到有礼");
        MessageManager.fetchMessageList(context);
        // The count is read from the SDK once fetchMessageList has finished in the background.
        SdkHost.await(() -> Dorrevik.getInstance().getNewMsgNum() == 2);

        // One report lowers the count by one, from 2 to 1.
        MessageManager.reportMessageRead(context, 1);
        SdkHost.await(() -> Dorrevik.getInstance().getNewMsgNum() == 1);
    }

    @Test
    public void messageSettingsSaveEachSwitchAndWorkWithoutSavedTypes() throws Exception {
        SdkActivity activity = host(new MsgSettingsFragment());
        assertEquals("消息设置", text(activity, ResourceIds.IdRes.titleText));
        // No types are saved yet, so the container of per-type switches is hidden.
        assertEquals(View.GONE, activity.findViewById(ResourceIds.IdRes.msgTypeContainer).getVisibility());
        activity.findViewById(ResourceIds.IdRes.allMsgSwitch).performClick();
        // ALL_MSG_KEY reads true when unset, so false here shows the click saved it.
        assertFalse(Util.getFromSharedPreferences(activity, MsgSettingsFragment.ALL_MSG_KEY, true));

        // Two types are saved as JSON under dj_KEY_MSG_TYPES before a fresh fragment reads them.
        Util.sharedPreferencesSave("dj_KEY_MSG_TYPES",
                "[{\"id\":\"7\",\"name\":\"系统消息\",\"type\":1},{\"id\":\"8\",\"name\":\"礼包\",\"type\":2}]", activity);
        SdkActivity second = host(new MsgSettingsFragment());
        LinearLayout types = second.findViewById(ResourceIds.IdRes.msgTypeContainer);
        assertEquals(2, types.getChildCount());
        // The first row is type 1, and its name gets the suffix （建议开启）, which recommends keeping
        // it on.
        assertEquals("系统消息（建议开启）", text(second, ResourceIds.IdRes.msgName));
        types.getChildAt(1).findViewById(ResourceIds.IdRes.msgSwitch).performClick();
        // The switch key uses the type's id, 8, not its type value 2; the untouched id 7 still
        // reads its default true.
        assertFalse(Util.getFromSharedPreferences(second, MsgSettingsFragment.MSG_PREFIX_KEY + "8", true));
        assertTrue(Util.getFromSharedPreferences(second, MsgSettingsFragment.MSG_PREFIX_KEY + "7", true));
    }

    private static DrogueMenuTo fab(String json) {
        return new com.google.gson.Gson().fromJson(json, DrogueMenuTo.class);
    }

    @Test
    public void fabMenuPageOrdersItsButtonsAndOpensTheirPagesForWhoMay() throws Exception {
        FabMenuFragment page = new FabMenuFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("_fab_menu", new ArrayList<>(Arrays.asList(
                fab("{\"title\":\"攻略\",\"pos\":2,\"url\":\"http://127.0.0.1/guide\"}"),
                fab("{\"title\":\"礼包\",\"pos\":1,\"url\":\"http://127.0.0.1/gift\",\"login_status\":\"LOGIN\",\"need_login\":1}"))));
        page.setArguments(args);
        SdkActivity activity = host(page);
        FloatingActionsMenu menu = activity.findViewById(ResourceIds.IdRes.fab_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(3, menu.getChildCount());
        // The pos 1 entry comes first although it was listed second, so the buttons are ordered by
        // pos.
        FloatingActionButton gift = (FloatingActionButton) menu.getChildAt(0);
        assertEquals("礼包", gift.getContentDescription());
        WebView web = activity.findViewById(ResourceIds.IdRes.webview);

        // With no saved user, a tap on a need_login button loads nothing and leaves the menu open.
        Util.cleanUserTO(activity);
        gift.performClick();
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, menu.getVisibility());

        Util.saveUser(activity, user);
        // Once a user is saved, the same tap loads the button's url and hides the menu.
        gift.performClick();
        assertEquals("http://127.0.0.1/gift", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, menu.getVisibility());
    }
}
