package com.elmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.adapter.ChatListItem;
import com.elmetia.album.PhotoSelector;
import com.elmetia.chat.controller.BlockedUsersPage;
import com.elmetia.chat.controller.ChatController;
import com.elmetia.chat.controller.ChatListPage;
import com.elmetia.chat.controller.ChatTopicTabs;
import com.elmetia.chat.session.ChatConnection;
import com.elmetia.chat.socket.ChatMessageListener;
import com.elmetia.chat.socket.ChatSocket;
import com.elmetia.common.EmojiHelper;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PagesManager;
import com.elmetia.context.PostListAdapter;
import com.elmetia.example.CommunityExampleActivity;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.EmojiInputPanel;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.EmojiEntry;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;
import com.elmetia.widget.KTTabView;

import host.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chat's jobs from the example's start: Bob is the SDK's logged-in user, Ann (user 1) is a
 * second device on the chat server speaking through the SDK's own socket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {
	CommunityServer server;
	CommunityExampleActivity activity;
	Peer ann;

	/** The other user's device: what it hears on the chat socket. */
	static class Peer implements ChatMessageListener {
		final ChatSocket socket = new ChatSocket();
		final List<JSONObject> heard = new ArrayList<JSONObject>();

		Peer(String userId, String token) throws Exception {
			socket.send(new JSONObject().put("cmd", "login").put("user_id", userId).put("uid", token).toString(), this);
		}

		@Override
		public void onMessage(String message) {
			try {
				heard.add(new JSONObject(message));
			} catch (Exception e) {
				throw new AssertionError(message, e);
			}
		}

		@Override
		public void onClosed() {
		}

		List<JSONObject> all(String cmd) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : heard) {
				if (cmd.equals(o.optString("cmd"))) l.add(o);
			}
			return l;
		}

		JSONObject last(String cmd) {
			List<JSONObject> l = all(cmd);
			return l.isEmpty() ? null : l.get(l.size() - 1);
		}

		void send(String to, int type, String content) throws Exception {
			socket.send(new JSONObject().put("cmd", "send").put("lid", heard.size()).put("to", to).put("type", type)
					.put("content", content).toString());
		}
	}

	@Before
	public void start() throws Exception {
		// a new process: no tap yet (the click throttle's clock is the test's own, restarted per test)
		ThrottledClickListener.lastGlobalClickTime = 0;
		// nor a resume (the SDK skips an onResume within 0.5 s of the last, and so the chat's restart)
		com.elmetia.context.SdkCore.lastResumeTime = 0;
		server = CommunityServer.start();
		server.put("users", "1", new JSONObject().put("user_id", "1").put("nickname", "Ann").put("token", "t1"));
		server.put("users", "2", new JSONObject().put("user_id", "2").put("nickname", "Bob").put("token", "t2"));
		// Bob logged in on an earlier run: his session is kept with the user
		LoginManager.saveLoginUser(RuntimeEnvironment.getApplication(),
				UserInfo2.fromJson(new JSONObject(server.get("users", "2").toString()).put("session_id", "t2")));
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// the example's Community button, under its status line
		final View community = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		waitFor(() -> community.isEnabled());
		community.performClick();
		ShadowLooper.idleMainLooper();
		// the chat connects by itself (the chat tab is not opened)
		waitFor(() -> ChatConnection.loggedIn);
		ann = new Peer("1", "t1");
		waitFor(() -> ann.last("login") != null);
	}

	@After
	public void stop() {
		KTChat.stop();
		ann.socket.close();
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	static <T extends BasePage> T pageShown(Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(ActivityStarter.getActivePage()));
		return type.cast(ActivityStarter.getActivePage());
	}

	ChatController openChatWithAnn() throws Exception {
		assertTrue(PagesManager.openPage("chat", new ArrayList<String>(Arrays.asList("1")), "test"));
		return pageShown(ChatController.class);
	}

	static List<ChatInfo> messages(ChatController chat) {
		List<ChatInfo> l = new ArrayList<ChatInfo>();
		if (chat.adapter != null) {
			for (AbstractItem item : chat.adapter.getItemList()) l.add((ChatInfo) item.model);
		}
		return l;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A user's tap, a moment after the last one (the rows' click throttle drops taps within 0.6 s). */
	static void tap(View v) {
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(700));
		v.performClick();
	}

	void type(ChatController chat, String text) {
		// typing takes the user longer than the click throttle's 0.6 s
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(700));
		chat.inputEditText.setText(text);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void twoUsersExchangeTextAndImageAndTheListShowsUnread() throws Exception {
		ann.send("2", 1, "hi bob");
		waitFor(() -> !ChatManager.getConversations().isEmpty());

		// the receiver's conversation list: Ann's conversation with its unread mark
		assertTrue(PagesManager.openPage("chat_conversations", null, "test"));
		final ChatListPage list = pageShown(ChatListPage.class);
		waitFor(() -> PostListAdapter.fromView(list.listView) != null && PostListAdapter.fromView(list.listView).findById("1") != null);
		AbstractItem item = PostListAdapter.fromView(list.listView).findById("1");
		assertTrue(item instanceof ChatListItem);
		ShadowLooper.idleMainLooper();
		View row = PageUtils.findViewForItem(list.listView, item);
		assertEquals("Ann", text(row, R.id.kryptanium_chat_list_nickname));
		assertEquals("1", text(row, R.id.kryptanium_chat_list_unread_count));
		assertEquals(View.VISIBLE, row.findViewById(R.id.kryptanium_chat_list_unread_count).getVisibility());
		assertEquals("hi bob", text(row, R.id.kryptanium_chat_list_last_msg));
		Screen.show(activity);

		// a tap opens the chat, with Ann's message
		tap(row.findViewById(R.id.kryptanium_chat_list_layout));
		final ChatController chat = pageShown(ChatController.class);
		waitFor(() -> messages(chat).size() == 1);
		assertEquals("hi bob", messages(chat).get(0).text);

		// Bob answers with a text ...
		type(chat, "hello ann");
		chat.sendButton.performClick();
		waitFor(() -> ann.last("msg") != null);
		assertEquals("hello ann", ann.last("msg").getString("content"));
		waitFor(() -> messages(chat).get(1).status == 2);

		// ... and an image picked in the album: the input row's media tool (tab 0), its album entry
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		ContentResolver resolver = activity.getContentResolver();
		try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		tap(chat.toolbar.getChildAt(0));
		ShadowLooper.idleMainLooper();
		GridView tools = (GridView) chat.panelFlipper.getCurrentPage().rootView.findViewById(R.id.kt_container);
		tap(tools.getChildAt(0));
		final PhotoSelector album = pageShown(PhotoSelector.class);
		final GridView photos = (GridView) album.rootView.findViewById(R.id.kryptanium_album_gv);
		waitFor(() -> photos.getChildCount() > 0);
		tap(photos.getChildAt(0).findViewById(R.id.kryptanium_album_check));
		tap(album.rootView.findViewById(1000000));
		waitFor(() -> ann.all("msg").size() == 2);
		JSONObject image = ann.last("msg");
		assertEquals(2, image.getInt("type"));
		JSONObject imageContent = new JSONObject(image.getString("content"));
		assertEquals(40, imageContent.getInt("width"));
		String url = imageContent.getString("url");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			Bitmap got = BitmapFactory.decodeStream(in);
			assertEquals(40, got.getWidth());
			assertEquals(30, got.getHeight());
		}

		// Ann sends an image back: it shows in Bob's open chat
		ann.send("2", 2, new JSONObject().put("url", url).put("width", 40).put("height", 30).toString());
		waitFor(() -> messages(chat).size() == 4);
		ChatInfo received = messages(chat).get(3);
		assertEquals(2, received.type);
		assertEquals(url, ((ImageContent) received.content).url);
		Screen.show(activity);
	}

	@Test
	public void aTextIsCutAt200AndSentAtMostOncePerSecondAndAnEmptyOneIsNotSent() throws Exception {
		final ChatController chat = openChatWithAnn();
		char[] longText = new char[250];
		Arrays.fill(longText, 'a');
		type(chat, new String(longText));
		assertEquals(200, chat.inputEditText.getText().length());

		type(chat, "   ");
		assertEquals(View.GONE, chat.sendButton.getVisibility());

		type(chat, "one");
		assertEquals(View.VISIBLE, chat.sendButton.getVisibility());
		chat.sendButton.performClick();
		// the next tap 0.7 s later (taps within 0.6 s are dropped by the button's click throttle)
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(700));
		chat.inputEditText.setText("two");
		chat.sendButton.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.kt_post_quickly), ShadowToast.getTextOfLatestToast());
		waitFor(() -> ann.last("msg") != null);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ann.all("msg").size());
		assertEquals("one", ann.last("msg").getString("content"));
	}

	@Test
	public void aPickedTopicIsSentAsACard() throws Exception {
		final ChatController chat = openChatWithAnn();
		// Bob keeps Ann's topic in his favourites
		JSONObject topic = server.topics.addTopic("1", "A topic", "Read it");
		server.put("favorites", "2>" + topic.getString("topic_id"), new JSONObject().put("user_id", "2")
				.put("topic_id", topic.getString("topic_id")).put("topic", topic));
		// the chat's topic picker over the chat (opened as the chat panel's media picker opens it, on
		// the main navigator): its Favorite tab lists the topic, and a tap on the row sends it
		ActivityStarter.getMainNavigator().pushPage(activity, new ChatTopicTabs(activity, null, null), null, null);
		View decor = ActivityStarter.getDialog().getWindow().getDecorView();
		tap(under(find(pageShown(ChatTopicTabs.class).tabView, "Favorite"), KTTabView.class));
		waitFor(() -> find(decor, "A topic") != null);
		tap(under(find(decor, "A topic"), android.widget.ListView.class));
		waitFor(() -> ann.last("msg") != null);
		assertEquals(10, ann.last("msg").getInt("type"));
		JSONObject card = new JSONObject(ann.last("msg").getString("content"));
		assertEquals("A topic", card.getString("title"));
		assertEquals(topic.getString("topic_id"), card.getString("target_id"));
		assertEquals(10, messages(chat).get(0).type);
	}

	@Test
	public void anEmojiPickedFromThePanelIsSentInTheText() throws Exception {
		final ChatController chat = openChatWithAnn();
		// the input row's emoji tool (tab 1), as the tab strip reports its selection
		chat.onItemSelected(null, null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, chat.chatPanel.getVisibility());
		EmojiInputPanel panel = (EmojiInputPanel) chat.panelFlipper.getCurrentPage();
		type(chat, "ok ");
		chat.inputEditText.setSelection(3);
		String smile = EmojiHelper.emojiCodes.get(0);
		// an emoji cell reports its entry (action 1000)
		panel.onItemAction(null, 1000, new EmojiEntry(smile));
		assertEquals("ok " + smile, chat.inputEditText.getText().toString());
		// a one-character emoji goes again with one tap of the panel's delete, and nothing before it
		panel.onItemAction(null, 1000, new EmojiEntry("\u2600"));
		panel.onItemAction(null, 1000, new EmojiEntry("delete"));
		assertEquals("ok " + smile, chat.inputEditText.getText().toString());
		chat.sendButton.performClick();
		waitFor(() -> ann.last("msg") != null);
		assertEquals("ok " + smile, ann.last("msg").getString("content"));
	}

	@Test
	public void historySurvivesARestartOfTheChat() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ann.send("2", 1, "first");
		waitFor(() -> !ChatManager.getConversations().isEmpty());
		ChatController chat = openChatWithAnn();
		type(chat, "second");
		chat.sendButton.performClick();
		waitFor(() -> ann.last("msg") != null);
		chat.loadMessages(activity);
		ShadowLooper.idleMainLooper();

		// the chat closes (socket and database) and starts again
		KTChat.stop();
		KTChat.sync();
		waitFor(() -> ChatConnection.loggedIn);
		final ChatController again = openChatWithAnn();
		waitFor(() -> messages(again).size() == 2);
		assertEquals("first", messages(again).get(0).text);
		assertEquals("second", messages(again).get(1).text);
	}

	@Test
	public void aBlockedUsersMessageIsNotDeliveredUntilUnblocked() throws Exception {
		final ChatController chat = openChatWithAnn();
		KTChat.blockUser((UserInfo2) chat.chatTarget);
		waitFor(() -> ChatManager.isBlocked("1"));

		ann.send("2", 1, "spam");
		waitFor(() -> ann.last("send") != null);
		assertEquals(805, ann.last("send").getInt("code"));
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertTrue(messages(chat).isEmpty());
		assertTrue(ChatManager.getConversations().isEmpty());

		// the blocked users page (opened on the main navigator, as the profile settings open it) lists Ann;
		// unblocking her empties it
		ActivityStarter.getMainNavigator().pushPage(activity, new BlockedUsersPage(activity, null, null), null, null);
		final BlockedUsersPage blocked = pageShown(BlockedUsersPage.class);
		waitFor(() -> blocked.blockedUsersList.getAdapter() != null && blocked.blockedUsersList.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		View row = blocked.blockedUsersList.getChildAt(0);
		assertEquals("Ann", text(row, R.id.kt_item_title));
		tap(row.findViewById(R.id.kryptanium_chat_blocked_user_unblock));
		ShadowLooper.idleMainLooper();
		click(ShadowDialog.getLatestDialog(), activity.getString(R.string.kt_confirm));
		waitFor(() -> !ChatManager.isBlocked("1") && blocked.emptyLayout.getVisibility() == View.VISIBLE);
		ann.send("2", 1, "hello again");
		waitFor(() -> !ChatManager.getConversations().isEmpty());
	}

	/** The rules under the chat page: history in pages of 20 before an anchor, the conversation row after a delete. */
	@Test
	public void historyComesInPagesAndTheConversationFollowsDeletes() throws Exception {
		final List<Notification> events = new ArrayList<Notification>();
		java.util.Observer observer = (o, data) -> events.add((Notification) data);
		NotificationCenter.addObserver(observer, 1012);
		NotificationCenter.addObserver(observer, 1020);
		NotificationCenter.addObserver(observer, 1021);
		for (int i = 1; i <= 25; i++) {
			ChatInfo m = new ChatInfo();
			m.type = 1;
			m.text = "m" + i;
			m.time = i;
			m.status = 2;
			m.direction = 1;
			m.senderId = 2;
			m.targetId = 1;
			KTChat.storeMessage("1", m);
		}
		ann.send("2", 1, "unread");
		waitFor(() -> last(events, 1012) != null);
		ChatInfo unread = (ChatInfo) last(events, 1012).firstObject;

		KTChat.fetchMessages("1", null);
		waitFor(() -> last(events, 1020) != null);
		List<ChatInfo> page = (List<ChatInfo>) last(events, 1020).firstObject;
		assertEquals(20, page.size());
		assertEquals("m7", page.get(0).text);
		assertEquals("unread", page.get(19).text);
		events.clear();
		KTChat.fetchMessages("1", page.get(0));
		waitFor(() -> last(events, 1020) != null);
		page = (List<ChatInfo>) last(events, 1020).firstObject;
		assertEquals(6, page.size());
		assertEquals("m1", page.get(0).text);
		events.clear();
		KTChat.fetchMessages("1", page.get(0));
		waitFor(() -> last(events, 1021) != null);

		Conversation conversation = ChatManager.getConversations().get(0);
		assertEquals(1, conversation.unreadCount);
		assertEquals("unread", conversation.lastMessage);
		KTChat.deleteMessage(unread, false);
		assertEquals(0, conversation.unreadCount);
		assertEquals("m25", conversation.lastMessage);
		KTChat.deleteConversation(conversation);
		assertTrue(ChatManager.getConversations().isEmpty());
		NotificationCenter.removeObserverFromAll(observer);
	}

	static Notification last(List<Notification> events, int id) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).notificationId == id) return events.get(i);
		}
		return null;
	}

	static void click(Dialog d, String label) {
		View v = find(d.getWindow().getDecorView(), label);
		assertTrue("no " + label, v != null);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The view holding v that sits right under a view of the given type (a tab of the strip, a row of the list). */
	static View under(View v, Class<?> type) {
		while (!type.isInstance(v.getParent())) v = (View) v.getParent();
		return v;
	}

	static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		}
		return null;
	}
}
