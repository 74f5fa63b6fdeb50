/*
 * Launches the game as the launcher does, under Robolectric with native graphics, against two
 * local servers: the platform server and the Pritatix server. It waits until the platform server
 * has seen the SDK's init request, then shows the activity. It then checks the activity and
 * application types and that the activity is still the running task root. Both servers are stopped
 * in finally, even when an assertion fails.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrevik.server.PlatformServer;
import com.pritatix.server.PritatixServer;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game's start, as README's start command runs it (-Dshot=FILE for the screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest {

    @Test
    public void launcherStartsTheGame() throws Exception {
        // the servers the default build talks to: the game centre's and the Pritatix channel's stand-ins
        PlatformServer platform = PlatformServer.start();
        // Built from the platform server's URL, so the platform server has to be started first.
        PritatixServer pritatix = new PritatixServer(platform.url()).start(0);
        try {
            Activity activity = Screen.launch();
            // Blocks until the game has called /sdk/init on the platform server, so start-up has
            // reached SDK init before the activity is shown and checked.
            Screen.await(() -> platform.paths().contains("/sdk/init"));
            Screen.show(activity);
            assertTrue(activity instanceof AppActivity);
            // The activity sets AppActivity.instance to itself, and the test checks it is that
            // same object.
            assertSame(activity, AppActivity.instance);
            assertTrue(activity.getApplication() instanceof CaveApplication);
            // The launched activity must still be the task root and not finishing, so start-up
            // neither closed it nor handed off to another activity.
            assertTrue(activity.isTaskRoot() && !activity.isFinishing());
        } finally {
            // Stops the servers in the reverse order of starting, so no port stays open after a
            // failed test.
            pritatix.stop();
            platform.stop();
        }
    }
}
