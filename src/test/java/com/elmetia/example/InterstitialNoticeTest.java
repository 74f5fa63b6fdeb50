/*
 * Tests an interstitial notice from the example's start, with the server holding a notice for the
 * point level_up. The listener records each event as "point:event" in order, so whole sequences
 * can be compared. tap() sends a touch down and up at one point of the notice image, after
 * clearing the click throttle and letting a second pass. One test taps the upper half to finish
 * the notice; the other requests it ahead of time, taps the lower half to cancel it, and then
 * finds that a second show does nothing.
 */
package com.elmetia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.interstitial.InterstitialManager;
import com.elmetia.interstitial.InterstitialPage;
import com.elmetia.open.ElmeTia;
import com.elmetia.server.CommunityServer;

import host.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A named interstitial point from the example's start, as the game asks for it through the
 * facade: the notice the service gives for the point shows, the game's listener hears WillAppear,
 * then DidFinish when the notice is tapped, and a notice shown once is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterstitialNoticeTest {
	CommunityServer server;
	CommunityExampleActivity activity;
	final List<String> heard = new ArrayList<String>();
	/**
	 * Shared by both tests; it only appends to heard.
	 */
	final ElmeTia.OnInterstialNotificationEventListener listener = new ElmeTia.OnInterstialNotificationEventListener() {
		@Override
		public void onIntersitialNotificationEvent(String point, ElmeTia.KTInterstialNotificationEvent event) {
			heard.add(point + ":" + event.name());
		}
	};

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
		server.ads.putInterstitial("level_up", 1);
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// The test begins once the SDK has reported the community available.
		waitFor(() -> activity.community.isEnabled());
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	void tap(InterstitialPage page, float x, float y) {
		// a tap comes well after the notice appeared (taps are throttled on the uptime clock, which
		// starts again with each test while the last tap's time stays)
		ThrottledClickListener.lastGlobalClickTime = 0;
		// Lets a second of posted work and time pass, so the notice is fully shown before the
		// touch.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		long now = SystemClock.uptimeMillis();
		// The down and up share one timestamp and position, so they form a single tap at (x, y).
		page.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		page.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aNamedPointShowsItsNoticeAndTheGameHearsWillAppearThenDidFinish() throws Exception {
		ElmeTia.showInterstitialNotification("level_up", listener);
		waitFor(() -> heard.contains("level_up:KTInterstialNotificationWillAppear"));
		InterstitialPage page = (InterstitialPage) InterstitialManager.getContentView().getCurrentPage();
		// Waits for layout, because the tap points are derived from the image's size.
		waitFor(() -> page.imageView.getWidth() > 0);
		Screen.show(activity);

		// the upper half of the notice is its click region
		tap(page, page.imageView.getWidth() / 2f, page.imageView.getHeight() / 4f);
		waitFor(() -> heard.size() == 2);
		assertEquals(List.of("level_up:KTInterstialNotificationWillAppear", "level_up:KTInterstialNotificationDidFinish"), heard);
		// The server logs the click after the listener has heard the event, so it is polled.
		waitFor(() -> server.ads.interstitialEvents.contains("click:level_up:notice-1"));
		assertTrue(server.ads.interstitialEvents.contains("show:level_up:notice-1"));
		// After the notice finishes, no interstitial is left in progress.
		assertFalse(InterstitialManager.inProgress);
	}

	@Test
	public void aNoticeShownOnceIsNotShownAgainAndClosingIsACancel() throws Exception {
		// Requesting ahead of time only loads the notice; the listener hears nothing until it is
		// shown.
		ElmeTia.requestInterstitialNotification("level_up");
		waitFor(() -> ElmeTia.hasInterstitialNotification("level_up"));
		assertTrue(heard.isEmpty());

		ElmeTia.showInterstitialNotification("level_up", listener);
		waitFor(() -> heard.size() == 1);
		InterstitialPage page = (InterstitialPage) InterstitialManager.getContentView().getCurrentPage();
		waitFor(() -> page.imageView.getWidth() > 0);
		// the lower half is the close region
		tap(page, page.imageView.getWidth() / 2f, page.imageView.getHeight() * 3 / 4f);
		// A tap in the close region ends with DidCancel instead of DidFinish.
		assertEquals("level_up:KTInterstialNotificationDidCancel", heard.get(1));

		ElmeTia.showInterstitialNotification("level_up", listener);
		// A pause, then idling the looper, gives a second showing time to appear; none does, so
		// the listener still holds two events.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(2, heard.size());
		assertFalse(InterstitialManager.inProgress);
	}
}
