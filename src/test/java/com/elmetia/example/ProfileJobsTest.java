/*
 * Checks the profile pages end to end. Each test opens a page by name through PagesManager or acts
 * through PageUtils. It then waits until the activity's visible texts, the saved login or the
 * server's stored records show the change. start() resets the static click and resume times,
 * registers the game, adds two users with bio, contact and influence data, saves user 101's login,
 * launches the activity and shows the SDK. stop() dismisses the SDK, drains the looper and stops
 * the server. shows() is the common check on visible text.
 */
package com.elmetia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elmetia.context.AppConfig;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.PagesManager;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The profile jobs from the example's start with a logged-in user (Ann, who logged in on an
 * earlier run), against the community server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
	CommunityServer server;
	CommunityExampleActivity activity;

	@Before
	public void start() throws Exception {
		// a new process: no tap yet (the emulated clock starts again with each test), no resume yet (the SDK
		// skips an onResume within 0.5 s of the last, and so its pollers' restart)
		com.elmetia.i.page.ThrottledClickListener.lastGlobalClickTime = 0;
		// Reset before the launch, because the activity's start passes through the resume that
		// this time gates.
		com.elmetia.context.SdkCore.lastResumeTime = 0;
		server = CommunityServer.start();
		server.game(new java.util.HashMap<String, String>(java.util.Collections.singletonMap("game_key",
				CommunityExampleActivity.APP_KEY))).put("secret", CommunityExampleActivity.APP_SECRET);
		// User 101 has 300 all-time points and user 102 has 900. That makes 101 second of two with
		// a 25% share, which the ranking test checks.
		JSONObject ann = new JSONObject().put("user_id", "101").put("nickname", "Ann")
				.put("description", "Plays every day").put("token", "t-101").put("email", "ann@mail.test").put("email_verified", true)
				.put("phone_number", "5550101").put("phone_regioncode", "1")
				.put("all_time_influence", new JSONObject().put("points", 300))
				.put("today_influence", new JSONObject().put("points", 20));
		server.profiles.addUser(ann);
		// User 102 has no bio or contact data. He serves as the one to follow and the one ranked
		// first.
		server.profiles.addUser(new JSONObject().put("user_id", "102").put("nickname", "Bob").put("token", "t-102")
				.put("all_time_influence", new JSONObject().put("points", 900)));
		// Ann logged in on an earlier run: her session is kept with the user
		LoginManager.saveLoginUser(RuntimeEnvironment.getApplication(), UserInfo2.fromJson(ann.put("session_id", "t-101")));
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		waitFor(() -> activity.community.isEnabled() && LoginManager.isLoggedIn());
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

	/**
	 * Checks whether Screen.texts for the activity contains text. Tests pass strings exactly as
	 * displayed, quote marks included.
	 */
	boolean shows(String text) {
		return Screen.texts(activity).contains(text);
	}

	@Test
	public void myProfileShowsTheUsersData() throws Exception {
		// Two topics by 101, so the header's count reads Topics 2.
		server.topics.addTopic("101", "Raid tonight", "Who joins?");
		server.topics.addTopic("101", "Trading", "Swap a sword");
		assertTrue(PagesManager.openPage("my_profile", null, "game"));
		// the header quotes the bio, with her influence points and topics
		waitFor(() -> shows("Ann") && shows("\"Plays every day\"") && shows("300") && shows("Topics 2"));
		Screen.show(activity);
	}

	@Test
	public void nicknameChangeShowsTheNewOneAndRefusesEmptyOrTooLong() throws Exception {
		assertTrue(PagesManager.openPage("change_nickname", null, "game"));
		// Drains the looper so the page's views exist before they are looked up by id.
		ShadowLooper.idleMainLooper();
		View page = ActivityStarter.getActivePage().rootView;
		EditText input = (EditText) page.findViewById(R.id.kryptanium_user_change_edit_one);
		View confirm = page.findViewById(R.id.kryptanium_confrim);
		// 129 characters, one more than the 128 limit.
		char[] tooLong = new char[129];
		Arrays.fill(tooLong, 'x');
		// the form's rule (1 to 128 characters) keeps the confirm button off
		for (String refused : new String[] { "", new String(tooLong) }) {
			input.setText(refused);
			// The form re-checks on text change. Draining the looper lets that settle before the
			// button is read.
			ShadowLooper.idleMainLooper();
			assertFalse(refused.length() + " characters", confirm.isEnabled());
		}
		// and the page's own check refuses a blank one
		input.setText("   ");
		// Three spaces pass the 1 to 128 length rule, so the button is on and only the page's own
		// check can refuse them.
		confirm.performClick();
		ShadowLooper.idleMainLooper();
		// No modify_profile request reached the server, and the latest toast is the page's
		// refusal.
		assertFalse(server.calls.toString().contains("modify_profile"));
		assertEquals("Input nickname", ShadowToast.getTextOfLatestToast());

		input.setText("Annie");
		// the button drops a second click within 600 ms
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		waitFor(() -> "Annie".equals(LoginManager.getLoginUser().nickname));
		// The server's record changed too, not only the local login.
		assertEquals("Annie", server.get("users", "101").getString("nickname"));
		assertTrue(PagesManager.openPage("my_profile", null, "game"));
		waitFor(() -> shows("Annie"));
	}

	@Test
	public void followingUpdatesBothLists() throws Exception {
		// Follows user 102 directly through PageUtils, with the active page passed along. The
		// server then stores the follow under the key 101>102.
		PageUtils.toggleFollow(UserInfo2.fromJson(server.get("users", "102")), ActivityStarter.getActivePage());
		waitFor(() -> server.get("follows", "101>102") != null);
		// 102's followers list, opened with his id as the argument, must list 101. 101's own
		// following list must then list 102.
		assertTrue(PagesManager.openPage("user_followers", new ArrayList<String>(Arrays.asList("102")), "game"));
		waitFor(() -> shows("Ann"));
		assertTrue(PagesManager.openPage("my_following", null, "game"));
		waitFor(() -> shows("Bob"));
	}

	@Test
	public void influencerRankingListsUsersWithTheOwnRank() throws Exception {
		assertTrue(PagesManager.openPage("top_influencers", null, "game"));
		waitFor(() -> shows("Bob") && shows("Ann"));
		// Rank 2 of 2, since 300 points is below 900. The rank is read from the saved login after
		// the ranking page loaded.
		assertEquals(2, LoginManager.getLoginUser().allTimeInfluence.rank);
		assertEquals(300, LoginManager.getLoginUser().allTimeInfluence.points);
		// the own rank reads with its points and its share of all the points (300 of 1,200)
		assertTrue(shows("You rank top 300 25%"));
	}

	@Test
	public void serverMessagePopsUpByItselfAndLightsTheRedDot() throws Exception {
		// The SDK's UI is dismissed first, so the popup must appear with no SDK page open.
		ElmeTia.dismiss();
		ShadowLooper.idleMainLooper();
		server.profiles.postMessage("101", 1, "Gift", "A sword for you",
				new JSONArray().put(new JSONObject().put("type_id", "sword").put("value", 1).put("name", "Sword")));
		// the game goes on: the SDK's puller asks again after its interval
		waitFor(() -> {
			// Each check moves the emulated clock ahead by the request timeout, so time advances
			// until the puller's next request comes due.
			ShadowLooper.idleMainLooper(AppConfig.getRequestTimeout(), TimeUnit.MILLISECONDS);
			return GameInformManager.popupWindow != null && GameInformManager.popupWindow.isShowing();
		});
		// The entry button's text gains (new), which is the red dot the test name refers to.
		assertEquals("Community (new)", activity.community.getText().toString());
	}
}
