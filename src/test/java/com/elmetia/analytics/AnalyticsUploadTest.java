/*
 * Logs one analytics event from the AdTestHost activity. It then waits until the server
 * replacement has received the event through both upload routes, once in a datas field and once in
 * a content field.
 */
package com.elmetia.analytics;

import static org.junit.Assert.assertTrue;

import com.elmetia.ads.AdTestHost;
import com.elmetia.stats.Analytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** An analytics event goes to both its services: the SDK's own event upload and the Umeng log. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {
	AdTestHost host;

	@Before
	public void start() throws Exception {
		host = new AdTestHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	boolean uploaded(String field, String text) {
		// Copied before the loop since uploads may still be arriving; a field matches when its
		// value contains the text anywhere.
		for (Map<String, String> upload : new java.util.ArrayList<Map<String, String>>(host.server.ads.analyticsUploads)) {
			if (upload.containsKey(field) && upload.get(field).contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void anEventReachesTheEventServiceAndTheUmengLog() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("from", "game");
		Analytics.logEvent(host.activity, "elmetia_community_open", params);
		AdTestHost.waitFor(() -> uploaded("datas", "elmetia_community_open"));
		AdTestHost.waitFor(() -> uploaded("content", "elmetia_community_open"));
	}
}
