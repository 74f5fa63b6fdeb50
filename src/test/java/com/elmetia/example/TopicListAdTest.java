/*
 * Checks the ad slot in a topic search's results. start() serves 25 topics and their summaries
 * from custom endpoints, launches the activity, waits until the ElmeTiaMediation ad is ready and
 * shows the SDK. The test opens the results page and scrolls so that both the first topic and the
 * ad card render. It then clicks the ad's row and checks the show, click and load hits the
 * server's ad tracker recorded. tracked() counts exact hit strings.
 */
package com.elmetia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.ads.PromotionManager;
import com.elmetia.context.PagesManager;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;
import com.elmetia.topic.api.TopicApi;

import host.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The ad slot of a topic list from the example's start: the list (a topic search's results) shows
 * the ad the ad service stand-in serves, and a click on it is tracked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicListAdTest {
	CommunityServer server;
	CommunityExampleActivity activity;

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
		// 25 topics found for any keyword
		final JSONArray topics = new JSONArray();
		final JSONArray summaries = new JSONArray();
		// Ids 1 to 25, each with a reply count equal to its id, so summaries match topics one to
		// one.
		for (int i = 1; i <= 25; i++) {
			topics.put(new JSONObject().put("topic_id", i).put("title", "Topic " + i).put("content", "About " + i));
			summaries.put(new JSONObject().put("topic_id", i).put("reply_count", i));
		}
		// Every search, whatever its keyword, gets the same 25 topics.
		server.endpoint("2/game/topic/search", (p, s) -> CommunityServer.ok().put("topics", topics));
		// The summaries path comes from TopicApi with the server's base url cut off the front,
		// leaving the relative path endpoint() takes, as with the search path above.
		server.endpoint(TopicApi.topicSummariesPath().substring(server.baseUrl().length()),
				(p, s) -> CommunityServer.ok().put("summaries", summaries));
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// The page is opened only after the ad is ready.
		waitFor(() -> activity.community.isEnabled() && PromotionManager.isAdReady("ElmeTiaMediation"));
		ElmeTia.show();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stop() {
		ElmeTia.dismiss();
		ShadowLooper.idleMainLooper();
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	int tracked(String hit) {
		// Counts exact matches in a copy of the list, which may grow while it is read. One show
		// recorded twice would give 2.
		return Collections.frequency(new ArrayList<String>(server.ads.tracks), hit);
	}

	@Test
	public void theTopicListShowsTheServedAdAndTracksItsClick() throws Exception {
		ArrayList<String> keyword = new ArrayList<String>();
		keyword.add("guide");
		assertTrue(PagesManager.openPage("topic_search_result", keyword, "game"));
		waitFor(() -> Screen.texts(activity).contains("Community ad"));
		// the ad card, once its image is in, can fill this small screen: the first topic, in the row
		// below it, shows when the list is scrolled to it
		final ListView list = (ListView) ActivityStarter.getActivePage().rootView.findViewById(R.id.kryptanium_topic_listview);
		// Selects the row after the headers and the ad card, which is the first topic.
		list.setSelection(list.getHeaderViewsCount() + 1);
		waitFor(() -> Screen.texts(activity).contains("Topic 1"));
		// Back to the top, so the ad card is on screen again.
		list.setSelection(0);
		waitFor(() -> Screen.texts(activity).contains("Community ad"));
		// Exactly one show is recorded, although the card scrolled away and back.
		waitFor(() -> tracked("show:1") == 1);
		Screen.show(activity);

		View title = ActivityStarter.getActivePage().rootView.findViewById(R.id.kt_ad_title);
		assertNotNull(title);
		View row = title;
		// Walks up from the ad's title to the first view with a click listener, which is the view
		// a tap would trigger. The title itself is used if it has one.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		waitFor(() -> tracked("click:1") == 1);
		// One load only, despite the scrolling.
		assertEquals(1, tracked("load:1"));
	}
}
