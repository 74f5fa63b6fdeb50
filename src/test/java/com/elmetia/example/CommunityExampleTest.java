/*
 * Starts the example activity against a fresh server that has one user and one highlighted topic.
 * The single test follows the status line from available through open to closed as the community
 * dialog is shown and dismissed. It also checks that the home tab lists the topic's text.
 */
package com.elmetia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmetia.i.page.ActivityStarter;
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

/** The SDK as the example host starts it, against the community server (-Dshot=FILE for the screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityExampleTest {
	CommunityServer server;

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	@Test
	public void startShowAndDismiss() throws Exception {
		server.profiles.addUser(new org.json.JSONObject().put("user_id", "7").put("nickname", "Ann"));
		// The third argument is the text that the home tab is expected to show.
		server.topics.addTopic("7", "Raid tonight", "Who joins?").put("highlighted", true);
		final CommunityExampleActivity activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// started against the server: the availability listener reports available
		waitFor(() -> activity.community.isEnabled());
		// The button is enabled and the status reads available before the community is opened.
		assertEquals("community available", activity.status.getText().toString());

		activity.community.performClick();
		ShadowLooper.idleMainLooper();
		// Both the facade and the dialog it uses report showing after the click has run.
		assertTrue(ElmeTia.isShowing());
		assertTrue(ActivityStarter.getDialog().isShowing());
		assertEquals("community open", activity.status.getText().toString());
		// the home tab shows the server's topics
		waitFor(() -> Screen.texts(activity).contains("Who joins?"));
		Screen.show(activity);

		// Dismissing through the facade updates the example's status line.
		ElmeTia.dismiss();
		ShadowLooper.idleMainLooper();
		assertFalse(ElmeTia.isShowing());
		assertEquals("community closed", activity.status.getText().toString());
	}
}
