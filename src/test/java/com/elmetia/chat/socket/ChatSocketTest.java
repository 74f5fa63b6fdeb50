/*
 * Tests the chat socket between two users of a fresh chat server. Each Client logs in with a login
 * frame, collects every frame it hears, and the tests wait for the answer with a given cmd. The
 * cases cover delivery (with the sender's answer naming the message), a message kept for a user
 * who is offline, a blocklist changed over the server's HTTP API, and a refusal to send without
 * network or address. ChatSocket.address is static and is set to this server's chat address before
 * each test; the last test sets it to null.
 */
package com.elmetia.chat.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.server.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The chat socket between two users of the chat server: login, delivery, offline delivery, blocking. */
@RunWith(RobolectricTestRunner.class)
public class ChatSocketTest {
	CommunityServer server;

	/** One user's connection and what it heard. */
	static class Client implements ChatMessageListener {
		final ChatSocket socket = new ChatSocket();
		final List<JSONObject> heard = new ArrayList<JSONObject>();
		/**
		 * Set by onClosed when the socket reports it has closed.
		 */
		boolean closed;

		Client login(String userId, String token) throws Exception {
			socket.send(new JSONObject().put("cmd", "login").put("user_id", userId).put("uid", token).toString(), this);
			// Returns this so a client can be created and logged in in one expression.
			return this;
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
			closed = true;
		}

		JSONObject last(String cmd) {
			// Searches newest first, so the latest frame of that cmd is returned.
			for (int i = heard.size() - 1; i >= 0; i--) {
				if (cmd.equals(heard.get(i).optString("cmd"))) return heard.get(i);
			}
			return null;
		}
	}

	@Before
	public void start() throws Exception {
		server = CommunityServer.start();
		server.put("users", "1", new JSONObject().put("user_id", "1").put("nickname", "Ann").put("token", "t1"));
		server.put("users", "2", new JSONObject().put("user_id", "2").put("nickname", "Bob").put("token", "t2"));
		// Static, so every socket created after this line talks to this test's server.
		ChatSocket.address = server.chat.address();
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}

	static void send(Client from, String to, String text) throws Exception {
		// Always local id 7 and type 1 (text); the id check in the first test relies on the 7.
		from.socket.send(new JSONObject().put("cmd", "send").put("lid", 7).put("to", to).put("type", 1).put("content", text).toString());
	}

	@Test
	public void aMessageReachesTheOtherUser() throws Exception {
		final Client ann = new Client().login("1", "t1");
		final Client bob = new Client().login("2", "t2");
		waitFor(() -> ann.last("login") != null && bob.last("login") != null);
		// Code 0 in the login answer means the login succeeded.
		assertEquals(0, ann.last("login").getInt("code"));
		assertTrue(ann.socket.isConnected());

		send(ann, "2", "hello");
		waitFor(() -> bob.last("msg") != null && ann.last("send") != null);
		JSONObject msg = bob.last("msg");
		assertEquals("1", msg.getString("sender_id"));
		assertEquals("hello", msg.getString("content"));
		// the sender's answer names its message (local id and the server's id)
		assertEquals(7, ann.last("send").getInt("lid"));
		// The receiver's msg frame carries the same server id that the sender's answer names.
		assertEquals(msg.getString("id"), ann.last("send").getString("id"));

		// A heartbeat is answered with a heartbeat frame.
		ann.socket.heartbeat(0);
		waitFor(() -> ann.last("heartbeat") != null);
	}

	@Test
	public void aMessageToAnOfflineUserArrivesAtTheNextLogin() throws Exception {
		final Client ann = new Client().login("1", "t1");
		waitFor(() -> ann.last("login") != null);
		send(ann, "2", "later");
		// Waits for the server's answer so the message is on the server before Bob logs in.
		waitFor(() -> ann.last("send") != null);
		final Client bob = new Client().login("2", "t2");
		waitFor(() -> bob.last("msg") != null);
		assertEquals("later", bob.last("msg").getString("content"));
	}

	@Test
	public void aBlockedUsersMessageIsNotDelivered() throws Exception {
		// Bob blocks Ann
		call("2/chat/user/blist/modify?user_id=2&add_uids=1");
		final Client ann = new Client().login("1", "t1");
		final Client bob = new Client().login("2", "t2");
		waitFor(() -> ann.last("login") != null && bob.last("login") != null);
		send(ann, "2", "hello");
		waitFor(() -> ann.last("send") != null);
		// Code 805 is the server's refusal for a blocked sender.
		assertEquals(805, ann.last("send").getInt("code"));
		// A pause, then idling the looper, gives a wrongly delivered message time to arrive before
		// the check.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(null, bob.last("msg"));
		// unblocked, it is delivered again
		call("2/chat/user/blist/modify?user_id=2&rm_uids=1");
		send(ann, "2", "again");
		waitFor(() -> bob.last("msg") != null);
	}

	@Test
	public void withoutNetworkOrAddressNothingIsSent() throws Exception {
		Client ann = new Client();
		// A network checker that reports no network makes the login send throw
		// ChatSocketException.
		ann.socket.setNetworkChecker(() -> false);
		try {
			ann.login("1", "t1");
			throw new AssertionError("sent without network");
		} catch (ChatSocketException expected) {
		}
		// With no address the send throws as well, even on a client with a working network
		// checker.
		ChatSocket.address = null;
		try {
			new Client().login("1", "t1");
			throw new AssertionError("sent without address");
		} catch (ChatSocketException expected) {
		}
		// The refused send left the socket unconnected.
		assertFalse(ann.socket.isConnected());
	}

	JSONObject call(String path) throws Exception {
		// A plain GET on a path relative to the server's base URL, with the body parsed as a JSON
		// object.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
