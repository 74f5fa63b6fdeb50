/*
 * Starts the tagging manager on the AdTestHost activity with the tagging config from the base
 * info, then checks which events reach the server replacement and in what order. Start waits until
 * the manager has its executor and has stored a tagging account id, so both tests begin
 * registered. Stop waits until no send is in flight.
 */
package com.elmetia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetia.ad.tagging.TaggingApi;
import com.elmetia.ads.AdTestHost;
import com.elmetia.model.SdkConfig;
import com.elmetia.server.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Tagging: the device and account are registered, events reach the service, and wait in the file while it can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
	AdTestHost host;

	@Before
	public void start() throws Exception {
		host = new AdTestHost();
		TaggingManager.initialize(host.activity, "ads-test");
		TaggingManager.applyConfig(host.activity, SdkConfig.taggingConfig, null, "ads-test");
		AdTestHost.waitFor(() -> TaggingManager.getExecutor() != null
				&& com.elmetia.util.Persistence.getPreferences(host.activity).contains("tagging_account_id"));
	}

	@After
	public void stop() throws Exception {
		// the last send's answer is handled before the next test
		AdTestHost.waitFor(() -> !TaggingManager.sending);
		host.stop();
	}

	List<String> actions(CommunityServer server) {
		List<String> actions = new ArrayList<String>();
		// Copied first, since the server may still be adding events. Each entry becomes
		// action:key, so an event without a key reads as activate:.
		for (JSONObject event : new ArrayList<JSONObject>(server.ads.taggingEvents)) {
			actions.add(event.optString("action") + ":" + event.optJSONObject("params").optString("key"));
		}
		return actions;
	}

	@Test
	public void eventsReachTheTaggingService() throws Exception {
		TaggingManager.onCommunityOpen(host.activity, "test", false);
		TaggingManager.submitActivate(host.activity);
		AdTestHost.waitFor(() -> actions(host.server).contains("activate:"));
		// Opening the community is sent as a calculate event keyed community_open, ahead of the
		// activate.
		assertEquals(List.of("calculate:community_open", "activate:"), actions(host.server));
	}

	@Test
	public void eventsWaitInTheFileWhileTheServiceIsDownAndGoFirstNextTime() throws Exception {
		final File file = new File(host.activity.getFilesDir(), TaggingManager.eventFileName);
		// Points the API at a port nothing listens on, so the sends fail and the events go to the
		// file.
		TaggingApi.baseUrl = "http://127.0.0.1:1/tagging/";
		TaggingManager.submitCalculate(host.activity, "first", false, null);
		TaggingManager.submitActivate(host.activity);
		AdTestHost.waitFor(() -> file.exists() && !TaggingManager.sending);
		assertTrue(host.server.ads.taggingEvents.isEmpty());

		TaggingApi.baseUrl = SdkConfig.taggingConfig.getString("url");
		// With the URL restored, one more event sends the two saved ones first, then itself, and
		// the file is removed.
		TaggingManager.submitUsage(host.activity, 5);
		AdTestHost.waitFor(() -> actions(host.server).size() == 3);
		assertEquals(List.of("calculate:first", "activate:", "usage:"), actions(host.server));
		assertTrue(!file.exists());
	}
}
