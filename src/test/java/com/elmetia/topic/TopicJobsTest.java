package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.album.PhotoSelector;
import com.elmetia.context.PagesManager;
import com.elmetia.example.CommunityExampleActivity;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.SearchPage;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.pages.SubReplyPage;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.CreateTopicPage;
import com.elmetia.topic.create.ShareRewardPage2;
import com.elmetia.topic.create.TopicReplyPage;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The topic jobs from the example host's start, against the community server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
public class TopicJobsTest {
	CommunityServer server;
	CommunityExampleActivity activity;

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
		// the emulated clock starts again with each test; the last tap of the one before is not "just now"
		ThrottledClickListener.lastGlobalClickTime = 0;
		// nor is the last start of the host (the SDK skips a resume within 500 ms of the last, base info with it)
		com.elmetia.context.SdkCore.lastResumeTime = 0;
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		waitFor(c, () -> "");
	}

	/** Waits for the condition; if it never holds, fails with what is on the screen. */
	static void waitFor(Callable<Boolean> c, Callable<String> screen) throws Exception {
		for (int i = 0; i < 500 && !c.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("screen: " + screen.call(), c.call());
	}

	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	String screen() {
		StringBuilder b = new StringBuilder();
		texts(ActivityStarter.getDialog().getWindow().getDecorView(), b);
		return b.toString();
	}

	void open() throws Exception {
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		waitFor(() -> ElmeTia.isEnabled());
		ElmeTia.show();
		ShadowLooper.idleMainLooper();
	}

	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		texts(v, b);
		return b.toString();
	}

	@Test
	public void homeShowsTopicsAndTopPlayersAndRewardsAShare() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		server.profiles.addUser(new JSONObject().put("user_id", "8").put("nickname", "Bob").put("all_time_influence", new JSONObject().put("points", 900)));
		// the game's operator rewards sharing the topic with a sword
		server.media.put("sword.png", png(), "image/png");
		JSONArray sword = new JSONArray().put(new JSONObject().put("type_id", "sword").put("value", 1).put("name", "Sword").put("icon", server.media.fileUrl("sword.png")));
		server.topics.addTopic("7", "Raid tonight", "Who joins?").put("highlighted", true)
				.put("campaign", new JSONObject().put("rewards", sword).put("remaining_time", 86400));
		server.topics.addTopic("7", "Castle", "Built it").put("highlighted", true).put("images", new JSONArray().put(server.media.fileUrl("sword.png")));
		server.game(game()).put("secret", CommunityExampleActivity.APP_SECRET);
		shareApp();
		open();
		logIn();
		// the player has bound a verified email and a phone (a reward claim asks for them first)
		server.get("users", LoginManager.getLoginUser().userId).put("email", "p1@mail.test").put("email_verified", true).put("phone_number", "5550102");
		waitFor(() -> screen().contains("Who joins?") && screen().contains("Ann"), this::screen);
		// the featured and rising cards of a picture topic show its picture: no text box over it, no play mark
		for (int section : new int[] { R.id.kryptanium_hot_recommended_topic_layout, R.id.kryptanium_hot_rising_topic_layout }) {
			waitFor(() -> withText(find(section), "Built it") != null, this::screen);
			View card = (View) withText(find(section), "Built it").getParent();
			assertEquals(View.VISIBLE, card.findViewById(R.id.kryptanium_hot_item_image).getVisibility());
			assertEquals(View.GONE, card.findViewById(R.id.kryptanium_hot_item_content).getVisibility());
			assertEquals(View.GONE, card.findViewById(R.id.kryptanium_video_play_image).getVisibility());
		}
		// Bob leads the influence ranking: the home's top players show him
		waitFor(() -> texts(find(R.id.kt_hot_top_influencers_ll)).contains("Bob"), this::screen);

		// the topic's page offers its campaign; sharing it opens the reward page, whose claim reaches the game
		waitFor(() -> tappable("Who joins?"), this::screen);
		tapShown(withText(ActivityStarter.getDialog().getWindow().getDecorView(), "Who joins?"));
		waitFor(() -> screen().contains("Swordx1"), this::screen);
		tapShown(find(R.id.kt_item_sharecampaign_button));
		waitFor(() -> ActivityStarter.getActivePage() instanceof ShareRewardPage2 && screen().contains("Sword"), this::screen);
		tap(find(R.id.kt_action));
		waitFor(() -> Screen.texts(activity).contains("reward for message 1: 1 items"), this::screen);
	}

	/** Whether the text shows in a view that takes taps (its row is bound). */
	static boolean tappable(String text) {
		View v = withText(ActivityStarter.getDialog().getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v != null;
	}

	static java.util.Map<String, String> game() {
		java.util.Map<String, String> game = new java.util.HashMap<String, String>();
		game.put("game_key", CommunityExampleActivity.APP_KEY);
		return game;
	}

	/** An app on the device that takes shared text (the system's share sheet lists it). */
	static void shareApp() {
		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "com.example.messenger";
		app.activityInfo.name = "com.example.messenger.ShareActivity";
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
	}

	static byte[] png() {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static ArrayList<String> params(String... p) {
		ArrayList<String> l = new ArrayList<String>();
		for (String s : p) l.add(s);
		return l;
	}

	@Test
	public void topicListAndDetail() throws Exception {
		java.util.Map<String, String> game = new java.util.HashMap<String, String>();
		game.put("game_key", "example-app-key");
		server.game(game).put("categories", new org.json.JSONArray().put(new JSONObject().put("id", 2).put("name", "Trade")));
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		server.topics.addTopic("7", "Raid tonight", "Who joins?");
		JSONObject swords = server.topics.addTopic("7", "Swords for sale", "Swap a sword").put("category", 2);
		server.topics.addReply("7", swords.getLong("topic_id"), "Mine for a shield");
		open();
		PagesManager.openPage("topics", null, "test");
		waitFor(() -> screen().contains("Raid tonight") && screen().contains("Swords for sale"), this::screen);
		// read mode keeps the rows, and so does going back
		for (int i = 0; i < 2; i++) {
			tap(((ViewGroup) find(R.id.kryptanium_title_addbutton)).getChildAt(0));
			waitFor(() -> screen().contains("Raid tonight") && screen().contains("Swords for sale"), this::screen);
		}
		// the category picker filters the list
		tapShown(withText(find(R.id.kt_tab), "All topics"));
		tapShown(withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "Trade"));
		waitFor(() -> screen().contains("Swords for sale") && !screen().contains("Raid tonight"), this::screen);
		// and the first tab names the picked category
		assertTrue(texts(find(R.id.kt_tab)), texts(find(R.id.kt_tab)).startsWith("Trade|"));
		// a row opens its topic page, dated as a relative time, with its replies counted
		openFromList("Swords for sale");
		waitFor(() -> screen().contains("Swap a sword") && screen().contains("Replies count 1"), this::screen);
		TextView time = (TextView) ActivityStarter.getActivePage().contentView.findViewById(R.id.kt_item_time);
		assertTrue(time.getText().toString(), time.getText().toString().endsWith("ago"));
	}

	/** Logs a game player in through the SDK's own log-in (the server makes the account). */
	void logIn() throws Exception {
		final boolean[] done = new boolean[1];
		LoginManager.loginGameUser("player1", false, (ok, id, user, error) -> done[0] = ok);
		waitFor(() -> done[0]);
	}

	/** A photo on the device: the MediaStore keeps it. */
	static void devicePhoto() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "shot.png");
		values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		java.io.OutputStream out = resolver.openOutputStream(resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		out.write(png());
		out.close();
	}

	/** A tap as a user makes it (a while after the last one: the buttons let quick repeats go). */
	static void tap(View v) {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(v.performClick());
		ShadowLooper.idleMainLooper();
	}

	/** A tap on what shows this view: the view or row of it that takes taps. */
	static void tapShown(View v) {
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) {
			tap(v);
			return;
		}
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int position = list.getPositionForView(v);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row on the screen that shows the text (once it shows). */
	void tapRow(String text) throws Exception {
		waitFor(() -> withText(ActivityStarter.getDialog().getWindow().getDecorView(), text) != null, this::screen);
		tapShown(withText(ActivityStarter.getDialog().getWindow().getDecorView(), text));
	}

	/** Taps the topic's row in the list on the screen (once it shows); its topic page opens. */
	void openFromList(String title) throws Exception {
		tapRow(title);
		assertTrue(ActivityStarter.getActivePage() instanceof TopicReplyPage);
	}

	static View find(int id) {
		return ActivityStarter.getDialog().getWindow().getDecorView().findViewById(id);
	}

	@Test
	public void createTopicWithPictureAndReply() throws Exception {
		open();
		logIn();
		PagesManager.openPage("topic_create", params("0", "", ""), "test");
		ShadowLooper.idleMainLooper();
		CreateTopicPage editor = (CreateTopicPage) ActivityStarter.getActivePage();
		View publish = find(R.id.kt_btn_title);
		// nothing typed: the publish button stays off
		assertFalse(publish.isEnabled());
		((EditText) find(R.id.kryptanium_createtopic_content)).setText("Who joins the raid?");
		ShadowLooper.idleMainLooper();
		assertTrue(publish.isEnabled());
		((EditText) find(R.id.kryptanium_createtopic_title)).setText("Raid tonight");
		// the picture: picked in the album
		devicePhoto();
		tapShown(((ViewGroup) find(R.id.kt_tab)).getChildAt(1));
		waitFor(() -> find(R.id.kryptanium_image_thumbnail) != null, this::screen);
		// the add-picture cell shows its image
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) find(R.id.kryptanium_image_thumbnail)).getDrawable()).getBitmap());
		tap(find(R.id.kryptanium_image_thumbnail));
		waitFor(() -> ActivityStarter.getActivePage() instanceof PhotoSelector && find(R.id.kryptanium_album_check) != null, this::screen);
		tap(find(R.id.kryptanium_album_check));
		tap(find(1000000)); // the album's done button
		waitFor(() -> editor.draft.images.size() == 1, this::screen);
		tap(publish);
		waitFor(() -> server.all("topics").size() == 1, this::screen);
		JSONObject t = server.all("topics").get(0);
		assertEquals("Raid tonight", t.getString("title"));
		assertEquals(1, t.getJSONArray("images").length());

		PagesManager.openPage("topics", null, "test");
		openFromList("Raid tonight");
		waitFor(() -> screen().contains("Who joins the raid?"), this::screen);
	}

	@Test
	public void replyAndLike() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		JSONObject t = server.topics.addTopic("7", "Raid tonight", "Who joins?");
		server.topics.addTopic("7", "Trading", "Swap a sword");
		open();
		logIn();
		// reply from the editor of replies
		PagesManager.openPage("topic_reply_create", params(t.getString("topic_id"), "Count me in"), "test");
		ShadowLooper.idleMainLooper();
		tap(find(R.id.kt_btn_title));
		waitFor(() -> server.all("replies").size() == 1, this::screen);
		PagesManager.openPage("topics", null, "test");
		openFromList("Raid tonight");
		// the reply's row opens the reply's page
		tapRow("Count me in");
		assertTrue(ActivityStarter.getActivePage() instanceof SubReplyPage);

		// like it from the list
		PagesManager.openPage("topics", null, "test");
		waitFor(() -> screen().contains("Trading"), this::screen);
		tap(find(R.id.kryptanium_topic_item_info_like));
		waitFor(() -> server.all("likes").size() == 1, this::screen);
	}

	@Test
	public void draftSavedAndSentAgainCollectionOpens() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		JSONObject t = server.topics.addTopic("7", "Raid tonight", "Who joins?");
		server.topics.addCollection("Best raids", "Our picks", t.getLong("topic_id"));
		open();
		logIn();
		// leaving the editor keeps what was typed as a draft
		PagesManager.openPage("topic_create", params("0", "", ""), "test");
		ShadowLooper.idleMainLooper();
		((EditText) find(R.id.kryptanium_createtopic_content)).setText("Trade my shield");
		ShadowLooper.idleMainLooper();
		ActivityStarter.getDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(0, server.all("topics").size() - 1);
		// the drafts list shows it; sending it again posts it
		PagesManager.openPage("drafts", null, "test");
		waitFor(() -> screen().contains("Trade my shield"), this::screen);
		tap(find(R.id.kt_draft_resend));
		waitFor(() -> server.all("topics").size() == 2, this::screen);
		assertEquals("Trade my shield", server.all("topics").get(1).getString("content"));

		// a collection opens with its topics
		PagesManager.openPage("collection", params("1"), "test");
		waitFor(() -> screen().contains("Best raids") && screen().contains("Raid tonight"), this::screen);
		openFromList("Raid tonight");
	}

	@Test
	public void voteAndFavourite() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		long knight = server.topics.addTopic("7", "Knight", "Sword and shield").getLong("topic_id");
		long archer = server.topics.addTopic("7", "Archer", "Bow").getLong("topic_id");
		JSONObject t = server.topics.addTopic("7", "Best class?", "Pick one");
		server.topics.addVote(t.getLong("topic_id"), 1, knight, archer);
		open();
		logIn();
		PagesManager.openPage("topics", null, "test");
		openFromList("Best class?");
		waitFor(() -> screen().contains("Knight") && screen().contains("Archer"), this::screen);
		tap(((ViewGroup) find(R.id.kt_vote_list)).getChildAt(1));
		tap(find(R.id.kt_vote_button));
		waitFor(() -> server.all("votes").size() == 1, this::screen);
		assertEquals(1, t.getJSONObject("vote").getJSONArray("options").getJSONObject(1).getInt("count"));
		// favourite, then not
		tap(find(R.id.kt_favorite));
		waitFor(() -> server.all("favorites").size() == 1 && find(R.id.kt_favorite).isSelected(), this::screen);
		tap(find(R.id.kt_favorite));
		waitFor(() -> server.all("favorites").isEmpty(), this::screen);
	}

	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void reportReply() throws Exception {
		// the game's report reasons come with its base info
		java.util.Map<String, String> game = new java.util.HashMap<String, String>();
		game.put("game_key", "example-app-key");
		server.game(game).put("report_reasons", new org.json.JSONArray().put(new JSONObject().put("id", "spam").put("name", "Spam")));
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		JSONObject t = server.topics.addTopic("7", "Raid tonight", "Who joins?");
		server.topics.addReply("7", t.getLong("topic_id"), "Buy cheap gold here");
		open();
		logIn();
		PagesManager.openPage("topics", null, "test");
		openFromList("Raid tonight");
		waitFor(() -> screen().contains("Buy cheap gold here"), this::screen);
		View row = withText(ActivityStarter.getDialog().getWindow().getDecorView(), "Buy cheap gold here");
		while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
		tap(row.findViewById(R.id.kt_item_menu));
		View report = withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "Report");
		tap((View) report.getParent() instanceof android.widget.ListView ? report : (View) report.getParent());
		waitFor(() -> screen().contains("Spam"), this::screen);
		tap((View) withText(ActivityStarter.getDialog().getWindow().getDecorView(), "Spam").getParent());
		tap(find(R.id.kryptanium_topic_reportbutton));
		waitFor(() -> server.all("reports").size() == 1, this::screen);
		JSONObject r = server.all("reports").get(0);
		assertEquals(3, r.getInt("type"));
		assertEquals("spam", r.getString("reason"));
	}

	@Test
	public void moderatorLocksTopicAndRefusedPostGoesBackToDrafts() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		JSONObject t = server.topics.addTopic("7", "Raid tonight", "Who joins?");
		open();
		logIn();
		// the game's operator makes the player a moderator; the next log-in brings it
		server.topics.setModerator(LoginManager.getLoginUser().userId, 1, "topic_lock", "topic_insert_topic");
		logIn();
		PagesManager.openPage("topics", null, "test");
		openFromList("Raid tonight");
		waitFor(() -> screen().contains("Who joins?"), this::screen);
		tap(find(R.id.kt_titlebar_action));
		tapShown(withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "Manage"));
		// the rights come with the page: the main page row offers the hot topics to insert into
		waitFor(() -> screen().contains("Manage button lock") && screen().contains("Manage option hot topics"), this::screen);
		tap(find(R.id.kryptanium_user_manage_lock_layout));
		tapShown(withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm"));
		waitFor(() -> t.optBoolean("locked"), this::screen);
		PagesManager.openPage("topic_reply_create", params(t.getString("topic_id"), "Me too"), "test");
		ShadowLooper.idleMainLooper();
		tap(find(R.id.kt_btn_title));
		// the post fails: the player is told, the draft waits in the drafts
		waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Sending failed"), this::screen);
		assertEquals(0, server.all("replies").size());
		PagesManager.openPage("drafts", null, "test");
		waitFor(() -> screen().contains("Me too") && screen().contains("replies locked"), this::screen);
	}

	static EditText searchBox() {
		return (EditText) ActivityStarter.getActivePage().getTitleBar().findViewById(R.id.kryptanium_simpletitlebar_search);
	}

	/** Types into the search box of the page on top, as the keyboard does, and waits till the server is asked for suggestions. */
	void type(String word) throws Exception {
		searchBox().setText(word);
		waitFor(() -> server.calls.stream().anyMatch(c -> (c.startsWith("2/game/keyword/tips?") || c.startsWith("3/game/user/search?"))
				&& (c.contains("keyword=" + word + ",") || c.contains("keyword=" + word + "}"))), this::screen);
	}

	/** Presses the keyboard's search key. */
	static void send() {
		searchBox().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
	}

	static long searches(CommunityServer server, String word) {
		return server.calls.stream().filter(c -> c.contains("topic/search") && c.contains("keyword=" + word)).count();
	}

	@Test
	public void searchTopicsAndPlayers() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		server.profiles.addUser(new JSONObject().put("user_id", "8").put("nickname", "Bob"));
		server.topics.addTopic("7", "Raid tonight", "Who joins?");
		server.topics.addTopic("7", "Trading", "Swap a sword");
		open();
		// the home's search button opens the search page; a typed word lists the topics that have it
		tap((View) find(R.id.kryptanium_title_addbutton).findViewById(R.id.kt_icon).getParent());
		waitFor(() -> ActivityStarter.getActivePage() instanceof SearchPage, this::screen);
		type("raid");
		send();
		waitFor(() -> screen().contains("Raid tonight") && !screen().contains("Trading") && screen().contains("Topic count 1"), this::screen);
		assertEquals(1, searches(server, "raid"));
		// "raid" was searched: typing its start suggests it, and the suggestion searches again
		type("ra");
		waitFor(() -> com.elmetia.i.page.PopupMenuHelper.currentPopup != null
				&& withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "raid") != null, this::screen);
		tapShown(withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "raid"));
		waitFor(() -> searches(server, "raid") == 2, this::screen);

		// it is a hot keyword of the search page: a tap searches again
		PagesManager.openPage("topic_search", null, "test");
		waitFor(() -> withText(ActivityStarter.getDialog().getWindow().getDecorView(), "raid") != null, this::screen);
		tapShown(withText(ActivityStarter.getDialog().getWindow().getDecorView(), "raid"));
		waitFor(() -> searches(server, "raid") == 3, this::screen);
		openFromList("Raid tonight");

		// the players tab: players to follow; a typed name lists the players who have it
		PagesManager.openPage("topic_search", null, "test");
		tapShown(withText(ActivityStarter.getDialog().getWindow().getDecorView(), "Players"));
		waitFor(() -> texts(find(R.id.kt_influencers)).contains("Bob"), this::screen);
		type("bo");
		waitFor(() -> com.elmetia.i.page.PopupMenuHelper.currentPopup != null
				&& withText(com.elmetia.i.page.PopupMenuHelper.currentPopup.getContentView(), "Bob") != null, this::screen);
		send();
		waitFor(() -> ActivityStarter.getActivePage() instanceof com.elmetia.influencers.UserSearchPage
				&& screen().contains("Bob") && !screen().contains("Ann"), this::screen);
	}

	@Test
	public void replyNotificationsAndCollectionsList() throws Exception {
		server.profiles.addUser(new JSONObject().put("user_id", "7").put("nickname", "Ann"));
		open();
		logIn();
		JSONObject mine = server.topics.addTopic(LoginManager.getLoginUser().userId, "Raid tonight", "Who joins?");
		server.topics.addReply("7", mine.getLong("topic_id"), "Count me in");
		server.topics.addCollection("Best raids", "Our picks", mine.getLong("topic_id"));
		// the player's reply notifications list Ann's reply, with the topic it answers
		PagesManager.openPage("my_notifacations", null, "test");
		waitFor(() -> screen().contains("Count me in") && screen().contains("Raid tonight"), this::screen);
		// the collections list shows the collection
		PagesManager.openPage("collections", null, "test");
		waitFor(() -> screen().contains("Best raids"), this::screen);
	}
}
