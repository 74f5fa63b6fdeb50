package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.dialog.ActionDialog;
import com.dorrevik.dialog.HintDialog;
import com.dorrevik.dialog.MessageDialog;
import com.dorrevik.server.PlatformServer;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.StorageDirs;

import host.Screen;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** What the init shows for each answer of the server: notice, forced upgrade, failure with retry, optional upgrade. */
@RunWith(RobolectricTestRunner.class)
public class InitAnswersTest {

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

    private Dialog initUntilDialog(Class<? extends Dialog> type) throws Exception {
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        SdkHost.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void noticeShowsTheServersMessageAndInitStops() throws Exception {
        server.setInitAnswer(5000, "服务器维护至18点");
        Dialog dialog = initUntilDialog(MessageDialog.class);
        assertTrue(Screen.texts(game).contains("服务器维护至18点"));
        dialog.findViewById(IdRes.dcn_dialog_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(initDone.get());
    }

    @Test
    public void forcedUpgradeOpensTheUpgradeLinkOrLeavesTheGame() throws Exception {
        server.offerUpgrade("http://127.0.0.1/game.apk", "", true);
        server.setInitAnswer(5004, "");
        Dialog dialog = initUntilDialog(ActionDialog.class);
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(IdRes.dcn_dialog_positive).performClick();
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/game.apk", browser.getDataString());

        dialog.findViewById(IdRes.dcn_dialog_negative).performClick();
        assertTrue(game.isFinishing());
        assertFalse(initDone.get());
    }

    @Test
    public void failureCountsDownThenAsksAgain() throws Exception {
        server.setInitAnswer(4000, "");
        Dialog dialog = initUntilDialog(MessageDialog.class);
        Button retry = dialog.findViewById(IdRes.dcn_dialog_button);
        assertEquals("重试 (180)", retry.getText().toString());
        server.setInitAnswer(2000, "");
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        SdkHost.await(initDone::get);
        assertFalse(dialog.isShowing());
        assertEquals(2, server.paths().stream().filter("/sdk/init"::equals).count());
    }

    @Test
    public void noServerReadsAsAFailure() throws Exception {
        server.stop();
        Dialog dialog = initUntilDialog(MessageDialog.class);
        assertTrue(Screen.texts(game).contains("无法连接服务器，请检查网络后重试。"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dynamicLibraryIsCheckedBeforeInitGoesOn() throws Exception {
        server.putFile("/lib/bad.so", "not a library".getBytes("UTF-8"));
        server.offerDynamicLibrary("/lib/bad.so");
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        SdkHost.await(() -> "组件校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(initDone.get());

        server.putFile("/lib/good.so", new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
        server.offerDynamicLibrary("/lib/good.so");
        Dorrevik.getInstance(game, "cp1", "app1", "1", "key1", () -> initDone.set(true));
        SdkHost.await(initDone::get);
        assertTrue(new File(game.getFilesDir(), "libdcn_dynamic.so").exists());
    }

    @Test
    public void optionalUpgradeOpensTheUpgradeScreenThatFetchesThePackage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageDirs.getDownloadDir(), 1000, 1000, 1000);
        server.putFile("/game.apk", new byte[] {'P', 'K', 3, 4});
        server.offerUpgrade(server.url() + "/game.apk", "新版本", false);
        Dialog dialog = initUntilDialog(HintDialog.class);
        assertTrue(initDone.get());
        assertTrue(Screen.texts(game).contains("新版本"));
        dialog.findViewById(IdRes.dcn_dialog_confirm).performClick();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SdkActivity.POSITION_UPGRADE, started.getIntExtra(SdkActivity.KEY_POSITION, 0));
        assertTrue(started.getBooleanExtra(SdkActivity.KEY_CANCELABLE, false));

        SdkActivity upgrade = Screen.launch(SdkActivity.class, started);
        assertTrue(Screen.texts(upgrade).contains("新版本"));
        upgrade.findViewById(IdRes.dcn_dialog_button).performClick();
        SdkHost.await(() -> shadowOf(upgrade).peekNextStartedActivity() != null);
        Intent install = shadowOf(upgrade).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4, new File(install.getData().getPath()).length());
    }
}
