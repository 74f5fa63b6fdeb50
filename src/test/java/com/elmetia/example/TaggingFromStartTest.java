/*
 * Launches the example activity against the server and follows tagging from the start. The test
 * waits until the tagging account id is saved in preferences, then forwards a pause and a resume
 * through ElmeTia. It then waits for usage and activate events. sent() scans the server's recorded
 * tagging events for a matching action field.
 */
package com.elmetia.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmetia.open.ElmeTia;
import com.elmetia.server.CommunityServer;
import com.elmetia.util.Persistence;

import host.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Tagging from the example's start: the base info's tagging settings register the device and the
 * account, and the session's events (usage when the game pauses, activate when it comes back)
 * reach the tagging service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaggingFromStartTest {
	CommunityServer server;

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	boolean sent(String action) {
		// Iterates a copy, because the server may add events while the scan runs.
		for (JSONObject event : new ArrayList<JSONObject>(server.ads.taggingEvents)) {
			// optString returns an empty string for an event with no action, which never equals
			// the names checked here.
			if (action.equals(event.optString("action"))) return true;
		}
		return false;
	}

	@Test
	public void theSessionsEventsReachTheTaggingService() throws Exception {
		final CommunityExampleActivity activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// The preference key tagging_account_id shows that registration finished.
		waitFor(() -> activity.community.isEnabled()
				&& Persistence.getPreferences(activity).contains("tagging_account_id"));
		// the game pauses and comes back, as the activity forwards it (a resume within 500 ms of the
		// last one is dropped)
		Thread.sleep(600);
		// Pause then resume, in that order. The 600 ms sleep before them keeps this resume outside
		// the 500 ms window since the launch.
		ElmeTia.onPause(activity);
		ElmeTia.onResume(activity);
		waitFor(() -> sent("usage") && sent("activate"));
	}
}
