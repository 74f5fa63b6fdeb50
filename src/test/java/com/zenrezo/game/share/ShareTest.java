/*
 * Drives a WeChat share end to end under Robolectric. The channel lives in the static
 * CaveConfig.CAVE_CHANNEL, so it is set before each test and reset after it. The game activity is
 * launched, and the work of ShareUtil.doShare runs only once the main looper idles. The request
 * captured in WXApi.sent is checked, then the intent started towards WeChat is fed into
 * WXEntryActivity, and its answer shows up as a recorded GameNative call.
 */
package com.zenrezo.game.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApi;
import com.zenrezo.game.util.ShareUtil;
import com.zenrezo.game.wxapi.WXEntryActivity;

import host.Screen;

import java.util.Arrays;

import org.cocos2dx.cpp.CaveConfig;
import org.cocos2dx.lib.GameNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A WeChat share from the game on a channel that shares: the message reaches WeChat and its answer reaches the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Before
    public void sharingChannel() {
        // WXApi.sent is static and outlives each test, so it is emptied here; otherwise the size
        // check would also count earlier sends.
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_QIANBAO;
        WXApi.sent.clear();
    }

    @After
    public void back() {
        // CAVE_CHANNEL is shared by every test in the run, so it is put back even after a failed
        // test.
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_PRITATIX;
    }

    @Test
    public void shareSendsTheWebpageAndReportsWeChatsAnswer() throws Exception {
        Activity game = Screen.launch();
        assertEquals(1, ShareUtil.judgeWxInstall());
        // Launching may record native calls of its own; clearing them here leaves only the share's
        // answer for the final equality check.
        GameNative.calls.clear();

        ShareUtil.doShare(ShareUtil.SHARE_TYPE_WX, "I reached floor 30", "http://127.0.0.1/cave");
        // The share work is queued on the main looper, so nothing has reached WXApi.sent before
        // this idle.
        ShadowLooper.idleMainLooper();

        assertEquals(1, WXApi.sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApi.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.transaction.startsWith("webpage"));
        assertEquals("I reached floor 30", req.message.title);
        assertEquals("http://127.0.0.1/cave", req.message.mediaObject.webpageUrl);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Only the first four bytes are compared, the PNG signature, which shows the thumbnail is
        // PNG data without fixing its exact pixels.
        assertArrayEquals(png, Arrays.copyOf(req.message.thumbData, 4));

        Intent answer = shadowOf(game.getApplication()).getNextStartedActivity();
        Screen.launch(WXEntryActivity.class, answer);
        // Waits up to about 3 s (300 rounds of 10 ms) for sharedSuccess(1) to be recorded, without
        // running the main looper in between.
        for (int i = 0; i < 300 && !GameNative.calls.contains("sharedSuccess(1)"); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("sharedSuccess(1)"), GameNative.calls);
    }

    @Test
    public void otherChannelsDoNotShare() throws Exception {
        // The channel is changed inside the test and before the launch; the @After method still
        // resets it.
        CaveConfig.CAVE_CHANNEL = CaveConfig.CaveChannel.CHANNEL_PRITATIX;
        Screen.launch();
        ShareUtil.doShare(ShareUtil.SHARE_TYPE_WX, "title", "http://127.0.0.1/cave");
        ShadowLooper.idleMainLooper();
        assertTrue(WXApi.sent.isEmpty());
    }
}
